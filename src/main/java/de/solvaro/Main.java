/*
 * Entry point; constructing Demo runs the whole training and test pipeline.
 */
package de.solvaro;

public class Main {


    public Main() {
        new Demo();
    }


    public static void main(String[] args) {
        new Main();
    }

}
