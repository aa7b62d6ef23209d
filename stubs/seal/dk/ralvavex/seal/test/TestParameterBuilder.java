// Stand-in for the dk.ralvavex.seal library, which can't be had here: parameters for JUnit's Parameterized runner.
package dk.ralvavex.seal.test;

import java.util.ArrayList;
import java.util.List;

/** Rows of {test name, parameters...}. */
public class TestParameterBuilder {
    private final List<Object[]> rows = new ArrayList<>();
    private String name;

    public TestParameterBuilder newTest(String name) {
        this.name = name;
        return this;
    }

    public TestParameterBuilder add(Object[] parameters) {
        Object[] row = new Object[parameters.length + 1];
        row[0] = name;
        System.arraycopy(parameters, 0, row, 1, parameters.length);
        rows.add(row);
        return this;
    }

    public List<Object[]> build() {
        return rows;
    }
}
