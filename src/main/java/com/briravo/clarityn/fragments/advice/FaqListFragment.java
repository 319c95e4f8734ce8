/*
 * Supplies the question-and-answer text for an expanding list screen, passing the base class a
 * logging tag, a heading array and a detail array through three overrides. The two arrays hold 23
 * entries each, and entries at the same index belong together: the heading at index i is the
 * question, and the detail at index i is its answer. Adding, removing or reordering an entry in
 * one array without doing the same in the other would pair questions with the wrong answers. The
 * text is hard-coded here rather than read from resources, so changes to the wording mean changes
 * to this class.
 */
package com.briravo.clarityn.fragments.advice;

import com.briravo.clarityn.fragments.ExpandingListFragment;

public class FaqListFragment extends ExpandingListFragment
{
    /**
     * Returned from getLoggingTag so that log output from the shared base class can be told apart
     * for this screen.
     */
    private static final String TAG = "FAQs";
    /**
     * Answer texts, one per heading and in the same order as HEADINGS. Within a string, "\n\n"
     * separates paragraphs and lines beginning with "- " form bullet lists (entries 12 and 14).
     * Answers that end with the asterisked label-reading note go with the headings that end in "*"
     * (entries 16, 18, 19 and 20), so both arrays need updating together when that note changes.
     * The array is public, static and not final, so any code can reassign it or overwrite its
     * elements, and the change is seen by every instance.
     */
    public static String [] DETAILS = {
        "The medical term for nasal allergy symptoms is 'allergic rhinitis'. Rhinitis stems from the Greek word 'rhinos' for nose, while 'itis' means inflammation.\n\nHayfever is called 'seasonal allergic rhinitis' since the condition involves nose and eye symptoms during specific seasons - usually in spring and early summer.",
        "The term hayfever was coined in 1828 by British physician, Dr. John Bostock who noticed his symptoms worsened during haymaking season. Allergies seldom cause fevers and are rarely related to hay - so the expression is a bit misleading.",
        "An allergy is a reaction which shows you are sensitive to something. Typical allergens include pet dander, pollen, dust mites, mould, dust and flowers. When your body tries to get rid of an allergen, you can experience sneezing, watery eyes, and a runny, stuffy or itchy nose.",
        "Hayfever is one of the most common allergic conditions and affects people mainly in spring and early summer. It's caused by the body reacting to different pollen types during specific seasons.",
        "More than 15 million people in the UK have some form of allergy, while approximately 12 million of us suffer from hayfever. The condition often starts in childhood or young adulthood. Early exposure to irritants like cigarette smoke could increase a child's chances of developing allergies.",
        "For people affected by hayfever, symptoms come and go with the pollination seasons of certain trees, grasses or flowers. Pollen levels from these plants can vary day to day, depending upon several factors, including the weather. High pollen levels can, in turn, affect how severe symptoms are.",
        "From May onwards, plants release pollen in the morning, with levels rising throughout the day. The pollen count is at its highest early evening. Pollen also tends to spread more easily on humid and windy days, but levels drop again when it's raining.",
        "If your allergies are caused by substances that occur outside the hayfever season, you can suffer from hayfever-like symptoms. Doctors call this \"Perennial (or chronic) rhinitis\". It is caused by substances like dust mites, mould spores, cockroaches or pet dander.",
        "Your nose filters the air you breathe, helping to prevent anything unwanted from travelling into the lungs. If you suffer from hayfever, cells in your nose react by releasing histamine, which causes the blood vessels in the nose to swell, itch and the lining of the nose to become inflamed.",
        "Cells similar to the ones in your nose are also found in the lining of your eyes, so if an allergen gets into your eye, you may have itchy, red, watery eyes. They also are found in your lungs and digestive tract, and in your skin.",
        "People are not born with hayfever, but it can develop after they're exposed to allergens during the first few years of life. The percentage of people with hayfever is highest during the later teenage years, before it stabilises in adulthood, and gradually decreases during middle age and later years.",
        "It's probably an allergy if:\n\n- Mucous secretions are clear and runny.\n- Sneezes occur in a rapid sequence.\n- The nose, ears and throat are itchy.\n- Symptoms last longer than the typical duration of a cold, which is usually 7 to 10 days.",
        "Hayfever is also referred to as seasonal allergic rhinitis, because this condition is much more common during the pollination season (March to Sept).\n\nSuffering from an allergic reaction is therefore a broader term that includes other reactions caused by pet dander, dust mites and mould spores.",
        "The most common allergens are:\n\n- Pollen\n- House-mite droppings\n- Pet dander (dried skin and hair cells from pets)\n- Mould spores",
        "No. Allergic reactions are caused by the body reacting to external things like pollen or dust mites. You will not become more susceptible to allergies by being in close contact with someone else who is suffering from them.",
        "The Clarityn Allergy (loratadine) range of products is available in all good pharmacies and most supermarkets. For medical advice, talk to a pharmacist or your doctor.\n\n*Clarityn Allergy tablets and syrup contain Loratadine. Always read the label.",
        "People with hayfever are most likely to be affected when plants pollinate in spring and early summer. Due to late-flowering plants, nettles, docks and mould spores, some people also suffer from allergies in autumn. Those sensitive to house mites can suffer from allergies all year round.",
        "Clarityn Allergy products contain an ingredient called loratadine. Loratadine reduces the allergic reaction that causes typical symptoms like itchy eyes, sneezing and a runny nose. This helps you to get back to normal and to get on with your life.\n\n*Clarityn Allergy tablets and syrup contain Loratadine. Always read the label.",
        "Clarityn Allergy is clinically proven to help get rid of your symptoms. It is also less likely to make you drowsy compared to some other allergy products.\n\n*Clarityn Allergy tablets and syrup contain Loratadine. Always read the label.",
        "Adults or children over 12 can take one Clarityn Allergy tablet each day.\n\nChildren aged between 2 and 12 years with a bodyweight of more than 30kg, may take Clarityn Allergy (loratadine) once-daily tablets.\n\nClarityn Allergy (loratadine) syrup may be taken by children aged between 2 and 12 years whose bodyweight is more than 30kg.\n\n5ml of Clarityn Allergy (loratadine) syrup may be taken once a day by children aged between 2 and 12 years who weigh less than 30kg.\n\n*Clarityn Allergy tablets and syrup contain Loratadine. Always read the label.",
        "An estimated 25% of people in the UK suffer from an allergy at some point in their lives, while 12 million are affected by hayfever.",
        "Allergy susceptibility peaks for teenagers and young adults. After the age of 30, less people suffer as a percentage of the population. Of course, different people can suffer in different ways and some people have been known to have more allergic reactions as they get older.",
        "The pollen count is the number of pollen grains found in each cubic metre of air. This is not only determined by how many flowers there are, but also by the weather.\n\nThe amount of sunshine, rain and wind affects how much pollen plants release, with hayfever symptoms starting when the count is over 50."
    };

    /**
     * Questions shown as the collapsed list rows, in the same order as DETAILS; the count must
     * stay equal to the DETAILS count of 23. A trailing "*" on a heading marks a question whose
     * answer carries the asterisked footnote. Like DETAILS, this is a shared mutable static array.
     */
    public static String [] HEADINGS = {
        "What is the technical term for hayfever?",
        "Where does the term hayfever come from?",
        "What are allergies?",
        "What is hayfever?",
        "Who gets allergies?",
        "What is the relationship between pollen and hayfever?",
        "What types of day are likely to be worse for hayfever?",
        "Can you get hayfever symptoms at any time of the year?",
        "Why do allergies affect my nose?",
        "Why do allergies affect my eyes?",
        "At what age do allergies appear?",
        "Is it an allergy or a cold?",
        "What is the difference between having an allergic reaction and suffering from hayfever?",
        "What are the most common allergens?",
        "Can I catch allergies from someone else?",
        "How can I treat my allergy*?",
        "What time of year am I most likely to suffer from allergies?",
        "How does Clarityn Allergy (loratadine) work*?",
        "What is different about Clarityn Allergy (loratadine) compared to some other allergy products*?",
        "How often should I take Clarityn Allergy (loratadine) products*?",
        "How many people suffer from allergies in the UK?",
        "Are you more likely to suffer from allergies at different ages?",
        "What is a pollen count?"
    };
    
	@Override
	protected String getLoggingTag()
	{
		return TAG;
	}
	
	/**
	 * Returns the shared static array itself rather than a copy, so changes made through the
	 * result affect every instance of this fragment.
	 */
	protected String[] getHeadings()
	{
		return HEADINGS;
	}
	
	/**
	 * Also returns the shared array; callers that pair it with getHeadings rely on both having the
	 * same length and order.
	 */
	protected String[] getDetails()
	{
		return DETAILS;
	}

}
