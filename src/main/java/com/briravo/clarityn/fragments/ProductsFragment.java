/*
 * Provides the product list for the expanding-list screen by returning three arrays: images,
 * headings and descriptions. The arrays are parallel, so index i in each one describes the same
 * product; their order and lengths must stay in step when products are added or removed.
 */
package com.briravo.clarityn.fragments;

import com.briravo.clarityn.R;

public class ProductsFragment extends ExpandingListFragment {
	private static final String TAG = ProductsFragment.class.getSimpleName();

	@Override
	protected String getLoggingTag() {
		return TAG;
	}


	/**
	 * Drawables in the same order as PRODUCTS and PRODUCT_DESCRIPTIONS: rapid melt, tablets,
	 * syrup.
	 */
	private static int[] IMAGES = {
		R.drawable.product_box_rapide,
		R.drawable.product_box_tablets,
		R.drawable.product_box_syrup
	};

	private static String[] PRODUCTS = {
		"Clarityn Rapid Allergy",
		"Clarityn Allergy (loratadine) tablets",
		"Clarityn Allergy (loratadine) syrup",
	};

	/**
	 * Long descriptions shown as the detail text, one per product in the order above; the text
	 * uses blank lines between paragraphs. It is public and mutable, so other classes can read or
	 * change it.
	 */
	public static String[] PRODUCT_DESCRIPTIONS = {
		"Clarityn Rapide melts in your mouth instantly without the need for water. When your allergy season starts, take a Clarityn a day for powerful, all day symptom relief.\n" +
		"\n" +
		"Clarityn Rapide Allergy contains loratadine which can relieve your allergy symptoms with a single daily dose.\n" +
		"\n" +
		"Clarityn Rapide Allergy contains loratadine which relieves your allergy symptoms with a single daily dose and dissolves in an instant.\n" +
		"\n" +
		"Clarityn Rapide Allergy (loratadine) once-daily tablets may be taken by adults and children over 12 years of age, and by children aged between 2 and 12 years whose bodyweight is more than 30kg.\n" +
		"\n" +
		"Clarityn Rapide Allergy (loratadine) tablets are available in cartons of 10 tablets.\n" +
		"\n" +
		"Clarityn Rapide Allergy tablets contain loratadine. Always read the leaflet",


		"When your allergy season starts, take a Clarityn a day for powerful, all day symptom relief. Clarityn Allergy tablets contain loratadine, which gets you back to feeling normal and free from allergy symptoms with a single daily dose. Clarityn Allergy tablets temporarily relieves runny nose, sneezing, itchy watery eyes and itchy nose or throat. " +
		"Clarityn Allergy (loratadine) once-daily tablets may be taken by adults and children over 12 years of age, and by children aged between 2 and 12 years whose bodyweight is more than 30kg.\n" +
		"\n" +
		"Clarityn Allergy (loratadine) tablets are available in cartons of 7, 14, 30 and 60 tablets.\n" +
		"\n" +
		"Clarityn Allergy tablets contain loratadine. Always read the label.",


		"Clarityn Allergy syrup contains loratadine and can provide effective relief from allergy symptoms with a single daily dose. It helps get you back to feeling normal.\n" +
		"\n" +
		"Clarityn Allergy (loratadine) syrup is available from your pharmacy without prescription and is suitable for children over the age of 2 years.\n" +
		"\n" +
		"Clarityn Allergy (loratadine) syrup may be taken by adults and children over 12 years of age, and by children aged between 2 and 12 years whose bodyweight is more than 30kg. For children aged between 2 and 12 years who weigh less than 30kg, 5ml of syrup\n" +
		"once daily can be taken.\n" +
		"\n" +
		"Each bottle of Clarityn Allergy (loratadine) syrup contains 100ml.\n" +
		"\n" +
		"Clarityn Allergy syrup contains loratadine. Always read the label."
	};

	/**
	 * The base class receives the static arrays themselves, so a change made through them is seen
	 * by every instance.
	 */
	@Override
	protected int[] getImages() {
		return IMAGES;
	}

	@Override
	protected String[] getHeadings() {
		return PRODUCTS;
	}

	@Override
	protected String[] getDetails() {
		return PRODUCT_DESCRIPTIONS;
	}
}
