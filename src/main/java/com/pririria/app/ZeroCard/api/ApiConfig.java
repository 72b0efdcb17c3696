package com.pririria.app.ZeroCard.api;

/**
 * Where the task and points backend lives, and what the Facebook login asks for.
 */
public class ApiConfig {
	/** Root of the /cpa/* and /pnt/* requests. */
	public static String baseUrl = "http://points.example";

	/** The server needs the e-mail address (its error -31 asks for that permission). */
	public static final String[] FB_PERMISSIONS = { "public_profile", "email" };
}
