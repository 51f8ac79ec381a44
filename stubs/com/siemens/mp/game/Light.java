/*
 * Stand-in for the Siemens handset's backlight, which no registry serves: it keeps the state the
 * reader asks for and prints it.
 */
package com.siemens.mp.game;

public class Light {

    private static boolean on;

    public static void setLightOn() {
        on = true;
        System.out.println("Light on");
    }

    public static void setLightOff() {
        on = false;
        System.out.println("Light off");
    }
}
