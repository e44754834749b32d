/*
 * Holds one measured item (EFW, FL or HC) for a fetus as the raw string value and the unit it
 * arrived in. The constructor picks the item's base unit from the static defaults. getValue then
 * passes value, unit and base unit to convertUnit to get a number in that base unit.
 * INVALID_VALUE, -1, comes back whenever parsing or conversion fails.
 */
package com.solrevio.data;

import java.util.Date;

public class SrData {
	public static final String UNIT_GRAM = "g";
	public static final String UNIT_KILOGRAM = "kg";
	public static final String UNIT_POUND = "lb";
	public static final String UNIT_CM = "cm";
	public static final String UNIT_MM = "mm";

	
	public static final String ITEM_EFW = "EFW";
	public static final String ITEM_FL = "FL"; 
	public static final String ITEM_HC = "HC";
	
	public static double INVALID_VALUE = -1;

	/**
	 * These defaults are mutable statics read only in the constructor. Changing one affects
	 * objects built afterwards, not existing ones.
	 */
	public static String flDefaultUnit = UNIT_CM; 
	public static String efwDefaultUnit = UNIT_KILOGRAM; 
	public static String hcDefaultUnit = UNIT_CM; 
	public static double flMax = 9.0;
	public static double efwMax = 5.0;
	public static double hcMax = 60.0;

	public Date createDate;
	public Date measuredDate; 
	public String fetusId = "";
	public String fetusIdx = "";
	public String itemType = "";
	public String itemStrValue = "";
	public String itemUnit = "";
	public String baseUnit = "";

	public SrData(Date createDate,
			String fetusId, String fetusIdx,
			String itemType, String itemStrValue, String itemUnit) {
		this.createDate = createDate;
		this.fetusId = fetusId;
		// A null or empty index defaults to "1". itemType must be non-null, since equalsIgnoreCase
		// is called on it. An unrecognised type leaves baseUnit as "", so getValue returns the
		// parsed value only when itemUnit is also "", and -1 otherwise.
		this.fetusIdx = (fetusIdx==null || fetusIdx.isEmpty()) ? "1":fetusIdx;
		this.itemType = itemType;
		if (itemType.equalsIgnoreCase(ITEM_EFW)) baseUnit = efwDefaultUnit;
		else if (itemType.equalsIgnoreCase(ITEM_FL)) baseUnit = flDefaultUnit;
		else if (itemType.equalsIgnoreCase(ITEM_HC)) baseUnit = hcDefaultUnit;
		this.itemStrValue = itemStrValue;
		this.itemUnit = itemUnit;
	}

	@Override
	public String toString() {
		return "SrData [createDate=" + createDate
				+ ", measuredDate=" + measuredDate
				+ ", fetusId=" + fetusId + ", fetusIdx=" + fetusIdx
				+ ", itemType=" + itemType + ", itemStrValue=" + itemStrValue
				+ ", itemUnit=" + itemUnit + "]";
	}
	
	public double getValue() {
		return convertUnit(this.itemStrValue, this.itemUnit, this.baseUnit);		
	}
	
	/**
	 * Returns -1 when valueStr is null or not a number, because parseDouble's exception is caught.
	 * inputUnit must be non-null, since it is used outside the try. Units are compared ignoring
	 * case, and matching units return the value unchanged. Only g, kg and lb convert among
	 * themselves, and cm and mm between each other, so any other pair, such as cm to kg, yields
	 * -1. A real input of -1 cannot be told apart from failure.
	 */
	public static double convertUnit(String valueStr, String inputUnit, String outputUnit){
		double inputValue = 0.0;
		double outputValue = INVALID_VALUE;
		try {
			inputValue = Double.parseDouble(valueStr);
		} catch (Exception e) {
			return outputValue;
		}

		if (inputUnit.equalsIgnoreCase(outputUnit)) { 
			outputValue = inputValue;
		} else {
			if (inputUnit.equalsIgnoreCase(UNIT_GRAM)) {
				if (outputUnit.equalsIgnoreCase(UNIT_KILOGRAM)) {
					// For example, "2500" grams gives 2.5 kilograms.
					outputValue = (inputValue / 1000.0);
				} else if (outputUnit.equalsIgnoreCase(UNIT_POUND)) {
					outputValue = (inputValue * 2.2046226218487757 / 1000.0); 
				}
			} else if (inputUnit.equalsIgnoreCase(UNIT_KILOGRAM)) {
				if (outputUnit.equalsIgnoreCase(UNIT_GRAM)) {
					outputValue = (inputValue * 1000.0);
				} else if (outputUnit.equalsIgnoreCase(UNIT_POUND)) {
					outputValue = (inputValue * 2.2046226218487757);
				}
			} else if (inputUnit.equalsIgnoreCase(UNIT_POUND)) {
				if (outputUnit.equalsIgnoreCase(UNIT_GRAM)) {
					outputValue = (0.45359237 * inputValue * 1000.0);
				} else if (outputUnit.equalsIgnoreCase(UNIT_KILOGRAM)) {
					// Uses 0.45359237 kg per lb, so 5 lb gives 2.26796185 kg.
					outputValue = (0.45359237 * inputValue);
				}
			} else if (inputUnit.equalsIgnoreCase(UNIT_CM)) {
				if (outputUnit.equalsIgnoreCase(UNIT_MM)) {
					outputValue = (inputValue * 10.0);
				}
			} else if (inputUnit.equalsIgnoreCase(UNIT_MM)) {
				if (outputUnit.equalsIgnoreCase(UNIT_CM)) {
					outputValue = (inputValue / 10.0);
				}
			}
		}

		return outputValue;
	}	
}
