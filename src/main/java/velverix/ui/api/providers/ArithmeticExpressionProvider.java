package velverix.ui.api.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigCall;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;
import velverix.ui.conversion.Convertors;

/**
 * Arithmetic expression evaluation provider
 * <p>
 * The configuration XML snippet may look like this:<br />
 * <tt>
 * <code>&lt;arithmetic</code> id="<i>idTag</i>" class="java.lang.Long" [...]&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider1[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;op name="plus" /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider2[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;op name="divide" /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider3[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;op name="multiply" /&gt;<br />
 * <code>&nbsp;</code>&lt;ref id="idSomeProvider" /&gt;<br />
 * &lt;/arithmetic&gt;
 * </tt>
 * The result class must be instance of Number and the operation is interpreted
 * by it's real type.
 * 
 */
public class ArithmeticExpressionProvider<T extends Number> extends AbstractParametrizedProvider<T> implements ConfigFinishable {
    //****************** Attribute(s) ******************//
    
    /** Enum for supported arithmetic operators */
    private enum ArithmeticOperator {
        PLUS('+'), MINUS('-'), MULTIPLY('*'), DIVIDE('/');
        
        /** Symbol representing the operator */
        private final char symbol;

        private ArithmeticOperator(char symbol) {
            this.symbol = symbol;
        }

        /**
         * Evaluate the expression <code>val1 operator val2</code>
         * @param val1 first value operand
         * @param val2 second value operand
         * @param floatingPointEval if <tt>true</tt> the computation is done on floating point numbers
         * @return the {@link Number} result
         */
        public Number evaluate(Number val1, Number val2, boolean floatingPointEval) {
            // Integer evaluation uses long arithmetic, so overflow wraps silently and division
            // truncates toward zero; integer division by zero throws ArithmeticException.
            switch (this) {
                case PLUS:
                    if (floatingPointEval)
                        return val1.doubleValue() + val2.doubleValue();
                    else
                        return val1.longValue() + val2.longValue();
                case MINUS:
                    if (floatingPointEval)
                        return val1.doubleValue() - val2.doubleValue();
                    else
                        return val1.longValue() - val2.longValue();
                case MULTIPLY:
                    if (floatingPointEval)
                        return val1.doubleValue() * val2.doubleValue();
                    else
                        return val1.longValue() * val2.longValue();
                case DIVIDE:
                    if (floatingPointEval)
                        return val1.doubleValue() / val2.doubleValue();
                    else
                        return val1.longValue() / val2.longValue();
                default:
                    throw new InternalError("No evaluate defined for " + this);
            }
        }
    }

    /** List of operators placed between the parameter providers */
    private final List<ArithmeticOperator> operators;
    
    /** Are we on floating point? */
    private final boolean isFloatingPoint;


    //****************** Constructors ******************/

    /**
     * Creates a new instance of arithmetic expression provider.
     * 
     * @param id the identifier for this provider (can be <tt>null</tt>)
     * @param providingClass the class that this provider gives
     * @param scope the scope to use for caching (can be <tt>null</tt>)
     * @param logLevel the log level to use for providing value (can be <tt>null</tt>)
     * @param timeAttribute the measured time to provide this value is stored in this attribute (can be <tt>null</tt>)
     * @throws IllegalArgumentException if the scope with <code>null</code> id is specified
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "class", required = true),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public ArithmeticExpressionProvider(String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) {
        super(id, providingClass, scope, logLevel, timeAttribute);
        this.operators = new ArrayList<ArithmeticOperator>();
        Class<?> boxedProvidingClass = Convertors.wrapPrimitiveType(providingClass);
        if (!Number.class.isAssignableFrom(boxedProvidingClass))
            throw new IllegalArgumentException("Arithmetic expression supports only number result values");
        // Only Float and Double switch to floating point, so a result class like Number or
        // BigDecimal is evaluated with long arithmetic.
        this.isFloatingPoint = (boxedProvidingClass == Float.class) || (boxedProvidingClass == Double.class);
    }

    @Override
    public void configFinish() throws Exception {
        // A valid in-fix expression has exactly one fewer operator than operands, for example 3
        // providers and 2 operators.
        if (getParameterCount() < 1)
            throw new IllegalArgumentException("Arithmetic expression provider requires least one encapsulated provider, but there are none");
        else
            if (getParameterCount() - 1 != operators.size())
                throw new IllegalArgumentException("Arithmetic expression provider requires a valid in-fix arithmetic expression");
    }


    //****************** Value providing ******************//

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        // Operators are applied strictly left to right with no precedence, so 2 plus 3 multiply 4
        // gives 20, not 14.
        Number ret = (Number)getParameter(0, context);
        for (int i = 0; i < operators.size(); i++) {
            ret = operators.get(i).evaluate(ret, (Number)getParameter(i + 1, context), isFloatingPoint);
        }
        // Value returned should be Number or it's subclass
        return Convertors.convertNumber(ret, getValueClass());
    }
    
    //****************** Parameters manipulation ******************//

    @Override
    public void addProvider(Provider<?> provider) throws IllegalArgumentException {
        if (!Number.class.isAssignableFrom(Convertors.wrapPrimitiveType(provider.getValueClass())))
            throw new IllegalArgumentException("Arithmetic expression supports only number providers");
        // Equal counts mean the previous element was an operator or the list is empty, so
        // providers and operators must alternate starting with a provider.
        if (getParameterCount() != operators.size())
            throw new IllegalArgumentException("Operator expected after value provider");
        super.addProvider(provider);
    }

    @ConfigCall(
            tagName = "op",
            attributes = @ConfigAttribute(name = "name", required = true)
    )
    public void addOperator(String operatorName) {
        // An operator is accepted only right after a provider; a leading operator or two operators
        // in a row are rejected.
        if (getParameterCount() - 1 != operators.size())
            throw new IllegalArgumentException("Value provider expected after operator");
        // Names are matched case-insensitively to PLUS, MINUS, MULTIPLY or DIVIDE; any other name
        // throws IllegalArgumentException.
        operators.add(ArithmeticOperator.valueOf(operatorName.toUpperCase()));
    }

    //****************** String representation ******************//

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(super.toString()).append(" evaluates ");
        for (int i = 0; i < getParameterCount(); i++) {
            appendParameter(str, i);
            // Operator i sits after parameter i, so the last parameter has no trailing operator.
            if (i < operators.size())
                str.append(' ').append(operators.get(i).symbol).append(' ');
        }
        return str.toString();
    }
}
