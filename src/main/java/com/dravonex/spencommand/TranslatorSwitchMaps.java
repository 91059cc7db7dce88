/*
 * Maps variant ordinals and mode codes to case numbers 1 or 2; entries left 0 match no case.
 */
package com.dravonex.spencommand;

final class TranslatorSwitchMaps {

	static final int[] variantSwitchMap = new int[Translator.Variant.values().length];
	/**
	 * Indexed by code minus one, so code 1 uses index 0.
	 */
	static final int[] optionSwitchMap;
	
	static {
		try {
			// A missing constant raises NoSuchFieldError, which leaves the slot 0.
			variantSwitchMap[Translator.Variant.CLASSIC_NOJAVASCRIPT.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
			// NOOP
		}
		try {
			variantSwitchMap[Translator.Variant.ADVANCED_AJAXINTERCEPTION.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
			// NOOP
		}
		optionSwitchMap = new int[Translator.ModeCodes.codes().length];
		try {
			optionSwitchMap[Translator.ModeCodes.FIRST_CODE - 1] = 1;
		} catch (final NoSuchFieldError e) {
			// NOOP
		}
		try {
			optionSwitchMap[Translator.ModeCodes.SECOND_CODE - 1] = 2;
		} catch (final NoSuchFieldError e) {
			 // NOOP
		}
	}
}
