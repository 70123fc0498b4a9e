/*
 * Builds a syntax tree for a version-330 shader with a uniform float, an output vec4, a helper
 * method that branches on the sine of its parameter, and a main method that stores the helper's
 * result in the output. It then prints the source generated from that tree, so nested constructors
 * build the tree and one generateSource call turns it into text.
 */
import java.util.List;

import org.velnorex.jlsl.conversion.glslbytecode.GLSLBytecode;
import org.velnorex.jlsl.conversion.glslbytecode.GLSLBytecode.*;
import org.velnorex.jlsl.conversion.glslbytecode.GLSLBytecode.Statement.Condition.*;
import org.velnorex.jlsl.conversion.glslbytecode.GLSLBytecode.Value.Constant;
import org.velnorex.jlsl.conversion.glslbytecode.GLSLBytecode.Value.MethodCall;
import org.velnorex.jlsl.conversion.glslbytecode.GLSLBytecode.Value.Reference.Variable;

/**
 * A caller that builds a small shader and prints it.
 */
public class ShaderExample {

    public static void main(String[] args) {
        // One Type instance is shared as the return type of shade and the type of the color field.
        Type vec4 = new Type("vec4");
        // This reference is built once and passed as the argument to shade inside main.
        Variable time = new Variable("time");
        // Built-ins such as sin and vec4 are called through Variable references by name, just like
        // the user-defined shade.
        Root root = new Root(330,
                new Field(Field.Type.UNIFORM, "time", GLSLBytecode.FLOAT),
                new Field(Field.Type.OUT, "color", vec4),
                new Method(vec4, "shade", List.of(new Method.Parameter(GLSLBytecode.FLOAT, "t")), new Body(
                        new Statement.DeclareVariable(GLSLBytecode.FLOAT, "s",
                                new MethodCall(new Variable("sin"), true, new Variable("t"))),
                        new Statement.If(new GreaterThan(new Variable("s"), new Constant(0)),
                                new Body(new Statement.Return(new MethodCall(new Variable("vec4"), true, new Variable("s"), new Variable("s"), new Variable("s"), new Constant(1.0)))),
                                new Body(new Statement.Return(new MethodCall(new Variable("vec4"), true, new Constant(0), new Constant(0), new Constant(0), new Constant(1.0))))))),
                new Method(Type.VOID, "main", List.of(), new Body(
                        new Statement.UpdateVariable(new Variable("color"), new MethodCall(new Variable("shade"), true, time)),
                        new MethodCall(new Variable("emitVertex"), false))));
        // Four spaces are passed as the indent string, and print adds no newline beyond what
        // generateSource returns.
        System.out.print(root.generateSource("    "));
    }
}
