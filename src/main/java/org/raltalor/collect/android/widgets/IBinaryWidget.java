/*
 * Lets a widget receive binary data together with an instance path.
 */
package org.raltalor.collect.android.widgets;

public interface IBinaryWidget {

	abstract void setBinaryData(Object binaryuri, String instancePath);
}
