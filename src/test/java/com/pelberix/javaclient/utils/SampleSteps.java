package com.pelberix.javaclient.utils;

import org.jbehave.core.annotations.Given;
import org.jbehave.core.annotations.Then;
import org.jbehave.core.annotations.When;

/**
 * Steps that the doclet test documents.
 */
public class SampleSteps {

    /**
     * Opens the {@code home} page
     * of the site.
     *
     * @param page the page to open
     */
    @Given("the $page page")
    public void givenPage(String page) {
    }

    /**
     * Clicks the button.
     */
    @When("the user clicks")
    private void whenClicked() {
    }

    @Then("the page is shown")
    public void thenShown() {
    }

    /**
     * Not a step.
     */
    public void helper() {
    }

    public static class Uncommented {
    }
}
