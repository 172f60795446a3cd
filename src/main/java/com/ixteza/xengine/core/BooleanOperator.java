package com.ixteza.xengine.core;

import java.util.Vector;

/**
 * Class which defines the boolean operators used by the engine.
 *
 */
public abstract class BooleanOperator {

    /**
     * Restricts the operators to those defined in this class
     */
    private BooleanOperator() {
    }

    /**
     * Method evaluate
     */
    public abstract Boolean evaluate(Vector vector);

    /**
     * And Operator
     */
    public static final BooleanOperator AND = new BooleanOperator() {
        // The private constructor means the only operators are the instances declared here.
        public Boolean evaluate(Vector vector) {
            // Loop over the vector, if at any point the element,
            // is false, return false, else return true
            int size = vector.size();
            for (int i = 0; i < size; i++) {
                // contains compares with equals, so Boolean objects made with new Boolean still
                // match. Any FALSE gives FALSE, and an empty vector gives TRUE.
                if (vector.contains(Boolean.FALSE)) {
                    return Boolean.FALSE;
                }
            }

            return Boolean.TRUE;
        }
    };
    
    /**
     * Or Operator
     */
    public static final BooleanOperator OR = new BooleanOperator() {
        public Boolean evaluate(Vector vector) {
            // Loop over the vector, if at any point the element,
            // is true, return true, else return false
            int size = vector.size();
            for (int i = 0; i < size; i++) {
                // Any TRUE gives TRUE, and an empty vector gives FALSE.
                if (vector.contains(Boolean.TRUE)) {
                    return Boolean.TRUE;
                }
            }

            return Boolean.FALSE;
        }
    };
    
    /**
     * XOR Operator
     */
    public static final BooleanOperator XOR = new BooleanOperator() {
        public Boolean evaluate(Vector vector) {
            // AND returns the shared constants, so the identity test works. The result is true
            // only when the values are mixed: {T,F,T} gives TRUE, {T,T} gives FALSE, and an empty
            // vector gives FALSE.
            if (AND.evaluate(vector) == Boolean.TRUE) {
                return Boolean.FALSE;
            } else {
                return OR.evaluate(vector);
            }
        }
    };

}
