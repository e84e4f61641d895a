package com.dalvato.activity_ex;

/**
 * Click callbacks for the wizard navigation buttons.
 */
public interface IWizardActionClick {
	/** Called when the "next" button is click */
	abstract public void onNextClick();

	/** Called when the "previous" button is click */
	abstract public void onPrevClick();

	abstract public void onNext2Click();

	abstract public void onNext3Click();
}
