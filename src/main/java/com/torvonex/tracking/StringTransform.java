/*
 * Turns a numeric string into ten characters: it computes sin(PI / (value / 1e10)), pads the
 * result with zeros and cuts it to ten.
 */
package com.torvonex.tracking;

public interface StringTransform {
    public static final StringTransform DEFAULT = new StringTransform() {
        @Override
        public String transform(String plain) {
            return (String.valueOf(Math.sin(Math.PI / ((Double.parseDouble(plain) / 10000000000d)))) + "000000000000000").substring(0, 10);
        }
    };
    String transform(String in);
}
