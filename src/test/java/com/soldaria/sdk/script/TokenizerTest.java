/*
 * Checks Tokenizer by calling nextToken in order and reading its value field after each call;
 * token codes are compared with each other, never with fixed numbers.
 */
package com.soldaria.sdk.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The script tokenizer: comments end with their line, and each token keeps its own code. */
public class TokenizerTest {

    @Test
    public void codeAfterACommentLineIsStillScanned() {
        Tokenizer tokenizer = new Tokenizer("a = 1 # set a\nb = 2");
        int variable = tokenizer.nextToken();
        assertEquals("a", tokenizer.value);
        tokenizer.nextToken();
        int number = tokenizer.nextToken();
        // The two skipped tokens were = and 1; "# set a" must give no token, so b follows with the
        // same code as a.
        assertEquals(variable, tokenizer.nextToken());
        assertEquals("b", tokenizer.value);
        tokenizer.nextToken();
        assertEquals(number, tokenizer.nextToken());
        assertEquals(2, tokenizer.value);
    }

    @Test
    public void dollarAndVarHaveTheirOwnCodes() {
        Tokenizer tokenizer = new Tokenizer("$ var object");
        int dollar = tokenizer.nextToken();
        int var = tokenizer.nextToken();
        assertNotEquals(dollar, var);
        // object is scanned with the same code as var, while $ has another.
        assertEquals(var, tokenizer.nextToken());
    }
}
