package org.dorbero.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the resources that ship with the program from the classpath.
 */
public class Loader {

	public BufferedReader getResourceAsStream(String sResourceName) {
		return new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(sResourceName), StandardCharsets.UTF_8));
	}
}
