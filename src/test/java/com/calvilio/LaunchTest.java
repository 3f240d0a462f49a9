package com.calvilio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void firstRunOpensTheLanguageChoice() {
        host.launch();
        top(ChooseLanguageActivity.class);
        assertEquals(1, host.stack.size());
    }
}
