package jp.co.imobile.sdkads.android;

/** Stand-in for i-mobile's ImobileIconParams: how icon ads are laid out. */
public class ImobileIconParams {
	int iconNumber = 1;
	int iconSize;

	public void setIconNumber(int number) {
		iconNumber = number;
	}

	public void setIconSize(int size) {
		iconSize = size;
	}

	/** The placeholder icons have no titles. */
	public void setIconTitleFontColor(String color) {}

	public void setIconTitleShadowEnable(boolean enable) {}
}
