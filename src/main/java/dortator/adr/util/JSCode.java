/*
 * Holds an expression string and returns it unchanged from toString.
 */
package dortator.adr.util;

/**
 * 使 js 表达式直接传递，而不解析为字符串
 *
 */
public class JSCode {
	public final String expr;
    public JSCode(String expr){
    	this.expr=expr;
    }
    
    @Override
    public String toString() {
    	return expr;
    }
}
