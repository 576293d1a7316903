package com.brirenix.comment.expression;

import org.junit.Test;

import java.util.HashSet;
import java.util.regex.Matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExpressionDataTest {

	/**
	 * The pattern must find exactly the keys, each key must have its own drawable, and a delete
	 * after a two-digit key must remove the whole key, not the one-digit key it ends like.
	 */
	@Test
	public void keysPatternAndDrawablesAgree() {
		assertEquals(90, ExpressionData.keys.length);
		HashSet<Integer> ids = new HashSet<Integer>();
		for (String key : ExpressionData.keys) {
			assertTrue(key, ExpressionData.facePattern.matcher(key).matches());
			assertTrue(key, ExpressionData.getExpressionId(key) != 0);
			ids.add(ExpressionData.getExpressionId(key));
		}
		assertEquals(90, ids.size());

		Matcher matcher = ExpressionData.facePattern.matcher("a[0][91][12]b[90]");
		assertTrue(matcher.find());
		assertEquals("[12]", matcher.group());
		assertTrue(matcher.find());
		assertEquals("[90]", matcher.group());
		assertFalse(matcher.find());
		assertEquals(0, ExpressionData.getExpressionId("[91]"));

		assertEquals(4, ExpressionUtil.getDeleteLength("hi[11]"));
		assertEquals(3, ExpressionUtil.getDeleteLength("hi[1]"));
		assertEquals(1, ExpressionUtil.getDeleteLength("hi]"));
	}
}
