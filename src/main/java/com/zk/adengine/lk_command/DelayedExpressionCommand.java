/*
 * Evaluates an expression and stores its result as a named context variable, at once or after a
 * delay. parse builds the expression, condition and delayCondition from attributes and reads
 * delay; execute runs the task only when the condition is nonzero, posting it to a Handler when
 * delayCondition is exactly 1 and delay is not 0.
 */
package com.zk.adengine.lk_command;

import android.os.Handler;

import com.zk.adengine.lk_expression.Expression;
import com.zk.adengine.lk_sdk.GameContext;

import org.xmlpull.v1.XmlPullParser;

// 延迟表达式计算命令
public class DelayedExpressionCommand extends Command {

	private String name;
	private String expressionText;
	private Expression expression;
	
	public DelayedExpressionCommand(GameContext context) {
		super(context);
	}

	// 计算表达式结果,并保存到变量中
	private Runnable task = new Runnable() {
		@Override
		public void run() {
			expression.evaluate(null, null);
			// Concatenation turns the float into text, so 3 is stored as "3.0".
			String value = "" + expression.value();
			context.setVariable(name, value);
		}		
	};

	@Override
	public void execute() {
		condition.evaluate(null, null);
		delayCondition.evaluate(null, null);
		// 条件成立时执行;delayCondition成立且delay不为0则延迟delay毫秒,否则立即执行
		if (condition.value() != 0) {
			if (delayCondition.value() == 1 && delay != 0)
				new Handler().postDelayed(task, delay);
			else
				task.run();
		}
	}
	
	@Override
	public boolean parse(XmlPullParser parser, String endTag) {
		try {
			name = parser.getAttributeValue(null, "name");
			expressionText = parser.getAttributeValue(null, "expression");
			expression = new Expression(context, null, expressionText, 0, null, false);

			condition = new Expression(context, null, 
					parser.getAttributeValue(null, "condition"), 1, null, false);
	
			String d = parser.getAttributeValue(null, "delay");
			// Without a delay attribute the inherited delay stays as it was; a non-integer value
			// throws and makes parse return false.
			if (d != null)
				delay = Integer.parseInt(d);
			delayCondition = new Expression(context, null,
					parser.getAttributeValue(null, "delayCondition"), 1, null, false);				
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}

}
