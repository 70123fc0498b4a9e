/*
 * Builds GLSL shader source as an in-memory tree of records, where each node writes its own text
 * into a shared IndentedStringWriter. A Root holds top-level fields and methods under a version
 * header. Methods and if-statements hold Bodies of statements, and statements and conditions hold
 * Values such as references, constants and calls. Generation is a depth-first walk: each node
 * writes its own tokens and calls generateSource on its children in order, so output order is tree
 * order. Indentation depth lives in the writer; block nodes raise it before the newline that opens
 * a body and lower it before the closing brace.
 */
package org.velnorex.jlsl.conversion.glslbytecode;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.velnorex.jlsl.conversion.IndentedStringWriter;

/**
 * Utility class for generating in memory GLSL code
 */
public class GLSLBytecode {

    /**
     * Shorthands for common GLSL type names. Records compare by name, so GLSLBytecode.INT equals
     * Type.INT even though they are separate instances. BOOL has no counterpart inside Type.
     */
    public static final Type INT = new Type("int");
    public static final Type FLOAT = new Type("float");
    public static final Type BOOL = new Type("bool");

    /**
     * Every element of the tree implements this. An implementation appends its text at the
     * writer's current position and delegates to its children, so a parent controls only the
     * tokens around them.
     */
    public interface Node {
        void generateSource(@NotNull IndentedStringWriter writer);

        @NotNull
        default String generateSource(@NotNull String indentString) {
            IndentedStringWriter writer = new IndentedStringWriter(indentString);
            generateSource(writer);
            return writer.toString();
        }
    }

    /**
     * Marker for nodes that may sit directly under a Root, which are Field and Method here.
     */
    public interface TopLevelNode extends Node {

    }

    public interface Statement extends Node {

        /**
         * Boolean expressions. They write no semicolon or newline, so the enclosing node decides
         * what follows them.
         */
        interface Condition extends Statement {
            record EqualTo(@NotNull Value left, @NotNull Value right) implements Condition {

                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    left.generateSource(writer);
                    writer.write(" == ");
                    right.generateSource(writer);
                }
            }

            record NotEqualTo(@NotNull Value left, @NotNull Value right) implements Condition {

                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    left.generateSource(writer);
                    writer.write(" != ");
                    right.generateSource(writer);
                }
            }

            /**
             * And adds no parentheses while Or wraps itself. So And(Or(a, b), c) renders as "(a ||
             * b) && c", which keeps the tree's meaning because && binds tighter than ||.
             * Comparisons are left bare because they bind tighter than both.
             */
            record And(@NotNull Condition left, @NotNull Condition right) implements Condition {
                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    left.generateSource(writer);
                    writer.write(" && ");
                    right.generateSource(writer);
                }
            }

            /**
             * The parentheses keep an Or nested under And or Not grouped as one operand, e.g. "x <
             * 1 && (y > 2 || z == 0)".
             */
            record Or(@NotNull Condition left, @NotNull Condition right) implements Condition {
                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    writer.write("(");
                    left.generateSource(writer);
                    writer.write(" || ");
                    right.generateSource(writer);
                    writer.write(")");
                }
            }

            /**
             * Wraps its operand so the negation covers the whole condition: Not(EqualTo(a, b))
             * gives "!(a == b)" rather than "!a == b".
             */
            record Not(@NotNull Condition condition) implements Condition {
                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    writer.write("!(");
                    condition.generateSource(writer);
                    writer.write(")");
                }
            }

            record LessThan(@NotNull Value leftValue, @NotNull Value rightValue) implements Condition {
                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    leftValue.generateSource(writer);
                    writer.write(" < ");
                    rightValue.generateSource(writer);
                }
            }

            record LessThanOrEqualTo(@NotNull Value left, @NotNull Value right) implements Condition {
                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    left.generateSource(writer);
                    writer.write(" <= ");
                    right.generateSource(writer);
                }
            }

            record GreaterThan(@NotNull Value leftValue, @NotNull Value rightValue) implements Condition {
                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    leftValue.generateSource(writer);
                    writer.write(" > ");
                    rightValue.generateSource(writer);
                }
            }

            record GreaterThanOrEqualTo(@NotNull Value left, @NotNull Value right) implements Condition {
                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    left.generateSource(writer);
                    writer.write(" >= ");
                    right.generateSource(writer);
                }
            }
        }

        /**
         * Renders "if (cond) {", the body one level deeper, then "}" or "} else {" with the else
         * body, and a final newline. The two-argument constructor leaves elseBody null, which
         * drops the else branch entirely.
         */
        record If(@NotNull Statement.Condition condition, @NotNull Body body, @Nullable Body elseBody) implements Statement {

            public If (@NotNull Statement.Condition condition, @NotNull Body body) {
                this(condition, body, null);
            }

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                writer.write("if (");
                condition.generateSource(writer);
                writer.write(") {");
                // The indent is raised before the newline that starts the body and lowered after
                // it. Statements such as DeclareVariable and Return end in a newline, so the
                // closing brace lands on its own line at the outer level.
                writer.indent();
                writer.newLine();
                body.generateSource(writer);
                writer.unindent();
                if(elseBody == null) {
                    writer.write("}");
                } else {
                    writer.write("} else {");
                    writer.indent();
                    writer.newLine();
                    elseBody.generateSource(writer);
                    writer.unindent();
                    writer.write("}");
                }
                writer.newLine();
            }
        }

        /**
         * A null value gives a bare declaration such as "float x;". Otherwise the initializer
         * follows, as in "float x = 1.0;". The line is always terminated with a semicolon and a
         * newline.
         */
        record DeclareVariable(@NotNull Type type, @NotNull String name, @Nullable Value value)
                implements Statement {

            public DeclareVariable(@NotNull Type type, @NotNull String name) {
                this(type, name, null);
            }

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                type.generateSource(writer);
                writer.write(" ");
                writer.write(name);
                if(value != null) {
                    writer.write(" = ");
                    value.generateSource(writer);
                }
                writer.write(";");
                writer.newLine();
            }
        }

        /**
         * The target must be a Reference, so it can only be a plain name or a member chain. For
         * example, Index(Variable("pos"), "x") with Constant(0) renders "pos.x = 0;".
         */
        record UpdateVariable(@NotNull Value.Reference reference, @NotNull Value value) implements Statement {

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                reference.generateSource(writer);
                writer.write(" = ");
                value.generateSource(writer);
                writer.write(";");
                writer.newLine();
            }
        }

        /**
         * A null value renders "return;" for void methods, and a non-null one renders "return "
         * followed by the expression.
         */
        record Return(@Nullable Value value) implements Statement {

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                writer.write("return");
                if(value != null) {
                    writer.write(" ");
                    value.generateSource(writer);
                }
                writer.write(";");
                writer.newLine();
            }
        }
    }

    /**
     * The name is written verbatim, so any GLSL type, such as "vec3" or "mat4", can be built
     * directly from its name.
     */
    public record Type(String name) implements Node {
        public static final Type VOID = new Type("void");
        public static final Type INT = new Type("int");
        // GLSL reserves "long" and core GLSL has no 64-bit integer, so a long is written as int.
        public static final Type LONG = new Type("int");
        public static final Type FLOAT = new Type("float");
        public static final Type DOUBLE = new Type("double");

        @Override
        public void generateSource(@NotNull IndentedStringWriter writer) {
            writer.write(name);
        }
    }

    /**
     * The version goes into the header, e.g. 330 gives "#version 330 core". A generator marker
     * line and a blank line follow. Top-level nodes are then written in list order with nothing
     * between them, each supplying its own line ending.
     */
    public record Root(int version, @NotNull List<? extends @NotNull TopLevelNode> nodes) implements Node {
        public Root(int version, @NotNull TopLevelNode... nodes) {
            this(version, List.of(nodes));
        }

        /**
         * Flattens several collections in argument order, e.g. a list of fields followed by a list
         * of methods, into one unmodifiable list.
         */
        public Root(int version, @NotNull Collection<? extends TopLevelNode>... nodeCollections) {
            this(version, Stream.of(nodeCollections).flatMap(Collection::stream).toList());
        }

        @Override
        public void generateSource(@NotNull IndentedStringWriter writer) {
            writer.write("#version "+version+" core\n");
            writer.write("// Generated by JLSL\n");
            writer.write("\n");
            for (TopLevelNode node : nodes) {
                node.generateSource(writer);
            }
        }
    }

    /**
     * The simple name Type inside this record refers to the nested enum, which is why valueType is
     * qualified as GLSLBytecode.Type. A null fieldType omits the qualifier: "uniform mat4 proj;"
     * versus "mat4 proj;".
     */
    public record Field(@Nullable Field.Type fieldType, @NotNull String name, @NotNull GLSLBytecode.Type valueType) implements TopLevelNode {

        @Override
        public void generateSource(@NotNull IndentedStringWriter writer) {
            if(fieldType != null) {
                fieldType.generateSource(writer);
                writer.write(" ");
            }
            valueType.generateSource(writer);
            writer.write(" ");
            writer.write(name);
            // The field ends with a raw "\n" written directly, not through newLine.
            writer.write(";\n");
        }

        public enum Type implements Node {
            UNIFORM("uniform"),
            IN("in"),
            OUT("out")
            ;

            private final String display;

            Type(String display) {
                this.display = display;
            }

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                writer.write(display);
            }
        }
    }

    /**
     * Renders "returnType name(params) {", the body one level deeper, then a closing brace on its
     * own line. Here Type means GLSLBytecode.Type, since Method declares no nested Type.
     */
    public record Method(@NotNull Type returnType, @NotNull String name, @NotNull List<Method.@NotNull Parameter> parameters, @NotNull Body body) implements TopLevelNode {

        @Override
        public void generateSource(@NotNull IndentedStringWriter writer) {
            returnType.generateSource(writer);
            writer.write(" ");
            writer.write(name);
            writer.write("(");
            // A comma goes before every parameter except the first, so an empty list gives "()"
            // and two parameters give "(vec3 a, float b)".
            for(int i = 0; i < parameters.size(); i++) {
                if(i > 0) {
                    writer.write(", ");
                }
                parameters.get(i).generateSource(writer);
            }
            writer.write(") {");
            writer.indent();
            writer.newLine();
            body.generateSource(writer);
            writer.unindent();
            writer.write("}");
            writer.newLine();
        }

        public record Parameter(@NotNull Type type, @NotNull String name) implements Node {
            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                type.generateSource(writer);
                writer.write(" ");
                writer.write(name);
            }
        }

    }

    /**
     * Statements are written in order with no separators, so each statement must supply its own
     * terminator and newline.
     */
    public record Body(@NotNull List<@NotNull Statement> statements) implements Node {

        public Body(@NotNull Statement... statements) {
            this(List.of(statements));
        }

        @Override
        public void generateSource(@NotNull IndentedStringWriter writer) {
            for (Statement statement : statements) {
                statement.generateSource(writer);
            }
        }
    }

    /**
     * Expressions that can appear inside statements, conditions and call arguments.
     */
    public interface Value extends Node {

        @NotNull
        default Value.Reference.Index index(@NotNull String index) {
            return new Value.Reference.Index(this, index);
        }

        interface Reference extends Value {
            record Variable(@NotNull String reference) implements Reference {

                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    writer.write(reference);
                }
            }

            /**
             * Because previous may be any Value, the result of a call can also be dereferenced,
             * e.g. "f().x".
             */
            record Index(@NotNull Value previous, @NotNull String index) implements Reference {

                @Override
                public void generateSource(@NotNull IndentedStringWriter writer) {
                    previous.generateSource(writer);
                    writer.write(".");
                    writer.write(index);
                }
            }
        }

        /**
         * The quotations flag decides whether value is wrapped in double quotes. The String
         * constructor quotes its argument. The int constructor uses Integer.toString without
         * quotes, so new Constant(5) gives "5". For any other object, Objects.toString is used
         * without quotes, so a Float 1.5f gives "1.5" and null gives "null". A String argument
         * resolves to the more specific String constructor and is therefore quoted.
         */
        record Constant(@NotNull String value, boolean quotations) implements Value {

            /**
             * Writes the bare word null without quotes.
             */
            public static final Constant Null = new Constant("null", false);

            public Constant(@NotNull String value) {
                this(value, true);
            }

            public Constant(int value) {
                this(Integer.toString(value), false);
            }

            public Constant(@NotNull Object object) {
                this(Objects.toString(object), false);
            }

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                if(quotations) {
                    //todo: proper escaping
                    writer.write("\"");
                    writer.write(value);
                    writer.write("\"");
                } else {
                    writer.write(value);
                }
            }
        }

        /**
         * A call that is both a Value and a Statement. callingField supplies the callee text, such
         * as Variable("normalize"); when it is null, the output starts directly with "(". The
         * listened flag is true when the result is used inside an expression. For example,
         * MethodCall(Variable("foo"), false, new Constant(1)) renders "foo(1);" plus a newline,
         * while the listened form renders "foo(1)".
         */
        record MethodCall(@Nullable Value callingField, boolean listened, @NotNull List<? extends Value> parameters) implements Value, Statement {

            public MethodCall(@Nullable Value callingField, boolean listened, @NotNull Value... parameters) {
                this(callingField, listened, List.of(parameters));
            }

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                if(callingField != null) {
                    callingField.generateSource(writer);
                }
                writer.write("(");
                // A comma goes before every argument except the first, matching the parameter
                // layout in Method.
                for (int i = 0; i < parameters.size(); i++) {
                    if(i > 0) {
                        writer.write(", ");
                    }
                    parameters.get(i).generateSource(writer);
                }
                writer.write(")");
                // Only a standalone call is terminated as a statement
                if(!listened) {
                    writer.write(";");
                    writer.newLine();
                }
            }
        }
    }

    /**
     * Statements that emit GLSL comments, so they can appear among other statements in a Body.
     */
    public interface Comment extends Statement {

        /**
         * Renders "// text" followed by a newline, so the next statement starts on a fresh line.
         */
        record Line(@NotNull String comment) implements Comment {

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                writer.write("// ");
                writer.write(comment);
                writer.newLine();
            }
        }

        record Block(@NotNull String comment) implements Comment {

            @Override
            public void generateSource(@NotNull IndentedStringWriter writer) {
                writer.write("/* ");
                writer.write(comment);
                writer.write(" */");
            }
        }
    }
}
