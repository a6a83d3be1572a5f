/*
 * Defines a, b and c in a JavaScript engine one eval at a time, then evaluates an expression over
 * them and prints the result.
 */
package test;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Evaluates a JavaScript expression using the variables a, b and c.
 */
public class JSTest {

    public static void main(String[] args) {
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine js = factory.getEngineByName("javascript");
        try {
            double[] p = new double[] {5.2, 2.0, 3.0};
            for (int i = 0; i < p.length; i++) {
                // 'a' + i is an int code point, so %c yields the names a, b and c in turn.
                js.eval(String.format("%c = %f", 'a' + i, p[i]));
            }
            // With the values above this is floor(5.2) · 2 / 3 = 10 / 3 ≈ 3.33.
            double d = (Double) js.eval("Math.floor(a) * b / c");
            System.out.println(d);
        } catch (ScriptException e) {
            e.printStackTrace();
        }
    }
}
