/*
 * Holds one public int array constant with a single element.
 */
package rhen.taxiandroid.ngui;

public final class Styleables {
	public static final int[] ATTRS = {
        2130772000
    };

}
