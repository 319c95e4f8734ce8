/*
 * Supplies fixed headings and descriptions for an expandable list of allergy types, handing them
 * to ExpandingListFragment through the three overridden hooks. Heading i pairs with description i,
 * so the two arrays must keep the same length and order.
 */
package com.briravo.clarityn.fragments.advice;

import android.widget.ListAdapter;

import com.briravo.clarityn.fragments.ExpandingListFragment;

public class YourAllergiesFragment extends ExpandingListFragment {
	
	private static final String TAG = "YourAllergies";
	/**
	 * Headings, indexed in step with ALLERGY_DESCRIPTIONS; the array is public and not final, and
	 * getHeadings returns it directly, so changes made through it by any caller show up in the
	 * list.
	 */
	public static String[] ALLERGY_TYPES = new String[] {
        "Allergies and hayfever",
        "Hayfever",
        "Winter allergies",
        "Other allergies"};
	
	/**
	 * One entry per heading; a single entry may hold several paragraphs separated by "\n\n".
	 */
	public static String[] ALLERGY_DESCRIPTIONS = new String[] {
		"When you suffer from an allergy your body is reacting to something like pollen, pet dander, dust mites and mould. These are allergens and can be found inside and outside. The symptoms - sneezing, watery eyes and a runny or itchy nose - are your body's way of dealing with the allergen.\n\n"+
		"More than 15 million people in the UK suffer from allergies, with 12 million affected by hayfever (allergic rhinitis). Sensitivity often starts in childhood or early adulthood.", 
		"Hayfever is one of the most common allergic reactions that affects most people in spring and early summer. Since the condition involves nose and eye symptoms, caused by the body reacting to different pollen types during specific seasons, it's called seasonal allergic rhinitis.",
		"During the autumn and winter months you can still be susceptible to allergies. Spores are the seeds of moulds and fungi that thrive in damp and humid conditions. Once a mould source is disturbed, spores are dispersed and become airborne. Inhaling these tiny particles can cause allergic reactions if you're sensitive to spores.\n\n"+
		"Once you inhale a mould spore it lands on the moist lining of your nose, eye, or bronchial passages and can cause an allergic reaction. If you're allergic to spores, the most common symptoms are sneezing, a blocked or runny nose and itchy eyes. Some people also develop wheezing and coughing.\n\n" +
		"Unlike pollens, spores are spread throughout the year, but counts are usually higher throughout September up until early November or during spells of wet and damp weather.",
		"Perennial allergic rhinitis has similar symptoms to hayfever, although rarely affects the throat and eyes and can occur all year round. The most common symptom is a blocked or runny nose. Usually people suffer from perennial allergic rhinitis between the ages of 10 and 30, and become less sensitive to the cause of their allergy as they get older.\n\n" +
		"Hive attacks (uticaria) affect one in six of the population at some stage of their lives. This allergic condition causes raised, itchy lumps - similar to the red patches and white blisters you get after touching a stinging nettle. This reaction and swelling of the skin is the result of certain cells releasing histamine. Some people may also suffer from swelling of the eyes."};
	@SuppressWarnings("unused")
	private ListAdapter adapter;
	
	@Override
	protected String getLoggingTag() {
		// Returned for the base class's use instead of a tag kept there.
		return TAG;
	}
	
	@Override
	protected String[] getHeadings() {
		// The shared static array itself is returned, not a copy.
		return ALLERGY_TYPES;
	}
	
	@Override
	protected String[] getDetails() {
		// Also returned without copying, so its order must match getHeadings.
		return ALLERGY_DESCRIPTIONS;
	}
}
