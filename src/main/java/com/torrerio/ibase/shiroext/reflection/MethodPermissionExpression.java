/*
 * of builds an instance once per method, either keeping a literal string or parsing the template
 * and recording which parameter carries which alias. resolve then runs once per call: it binds
 * each aliased argument as a variable in a fresh evaluation context and evaluates the template to
 * a permission string. The parser, template context and join method are static and shared.
 * Instances keep no per-call state.
 */
package com.torrerio.ibase.shiroext.reflection;

import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;

import org.springframework.expression.Expression;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * The permission that a {@link PermissionExpression} on a method asks for, worked out from the method's arguments.
 * <p>
 * Expressions are SpEL templates ({@code objects:${#id}:view}); the arguments of the parameters marked with
 * {@link Alias} are variables named by the alias, and {@code #join(arrayOrCollection)} joins values with ",".
 */
public class MethodPermissionExpression {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    /**
     * Only the parts between ${ and } are evaluated; so objects:${#id}:view with id bound to 7
     * gives objects:7:view.
     */
    private static final TemplateParserContext TEMPLATE = new TemplateParserContext("${", "}");
    private static final Method JOIN;

    static {
        // join is looked up by reflection once, and failing to find it aborts class
        // initialization.
        try {
            JOIN = MethodPermissionExpression.class.getMethod("join", Object.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Either literal is set alone, or expression and aliases are set together; resolve checks
     * literal first.
     */
    private final String literal;
    private final Expression expression;
    /**
     * Indexed by parameter position, with null where the parameter has no Alias.
     */
    private final String[] aliases;

    private MethodPermissionExpression(String literal, Expression expression, String[] aliases) {
        this.literal = literal;
        this.expression = expression;
        this.aliases = aliases;
    }

    /**
     * @return the permission expression of the first of the methods that carries {@link PermissionExpression},
     * or {@code null} when none does
     */
    public static MethodPermissionExpression of(Method... methods) {
        // The first annotated method in argument order wins, and null entries are skipped.
        for (Method method : methods) {
            PermissionExpression annotation = method == null ? null : method.getAnnotation(PermissionExpression.class);
            if (annotation != null) {
                if (annotation.literal()) {
                    return new MethodPermissionExpression(annotation.value(), null, null);
                }
                // A malformed template throws a SpEL runtime exception here, when the instance is
                // built, rather than on each call.
                return new MethodPermissionExpression(null, PARSER.parseExpression(annotation.value(), TEMPLATE),
                        aliasesOf(method));
            }
        }
        return null;
    }

    private static String[] aliasesOf(Method method) {
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        String[] aliases = new String[parameterAnnotations.length];
        for (int i = 0; i < parameterAnnotations.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof Alias) {
                    aliases[i] = ((Alias) annotation).value();
                }
            }
        }
        return aliases;
    }

    public String resolve(Object[] args) {
        if (literal != null) {
            return literal;
        }
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.registerFunction("join", JOIN);
        // Variables are bound only for aliased parameters; a null argument array, or one shorter
        // than the parameter list, binds null.
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i] != null) {
                context.setVariable(aliases[i], args == null || i >= args.length ? null : args[i]);
            }
        }
        // A template that evaluates to null, such as ${#x} with x null, gives an empty permission,
        // which SubjectPermissions refuses.
        String permission = expression.getValue(context, String.class);
        return permission == null ? "" : permission;
    }

    /**
     * Registered as the SpEL function #join, so it must stay public and static with one Object
     * parameter. Arrays, including primitive ones through toObjectArray, and collections become
     * comma-joined text without spaces: int[]{1,2} gives 1,2. Other values go through
     * String.valueOf, and null gives an empty string.
     */
    public static String join(Object values) {
        if (values == null) {
            return "";
        }
        if (values.getClass().isArray()) {
            return StringUtils.arrayToCommaDelimitedString(ObjectUtils.toObjectArray(values));
        }
        if (values instanceof Collection) {
            return StringUtils.collectionToCommaDelimitedString((Collection<?>) values);
        }
        return String.valueOf(values);
    }
}
