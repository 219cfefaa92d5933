/*
 * Builds the paths of the forms, scenario, autocomplete and encode directories under the
 * application home's resources folder. Each path is a string constant, and each getter wraps it in
 * a new File.
 */
package ru.torteza.module;

import java.io.File;

import ru.torteza.system.util.PathUtils;

/**Path to scenario, forms and others resources.*/
public class Paths {
	/**
	 * These paths are computed once when the class is initialized, so a later change to the
	 * application home does not affect them.
	 */
	public static final String FORMS_PATH = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "forms";
	public static final String SCENARIO_PATH = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "scenario";
	public static final String AUTOCOMPLETE_PATH = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "autocomplete";
	public static final String ENCODE_PATH = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "encode";
	
	public static File getFormsPath() {
		return new File(FORMS_PATH);
	}
	
	public static File getScenarioPath() {
		return new File(SCENARIO_PATH);
	}
	
	public static File getAutoCompletePath() {
		return new File(AUTOCOMPLETE_PATH);
	}
	
	public static File getEncodePath() {
		return new File(ENCODE_PATH);
	}
}
