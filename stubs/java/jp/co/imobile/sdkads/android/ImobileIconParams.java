package jp.co.imobile.sdkads.android;

/** Stand-in for i-mobile's ImobileIconParams: how icon ads are laid out. */
public class ImobileIconParams {
	int iconNumber = 1;
	int iconSize;
	String iconTitleFontColor;
	boolean iconTitleShadowEnable;

	public void setIconNumber(int number) {
		iconNumber = number;
	}

	public void setIconSize(int size) {
		iconSize = size;
	}

	public void setIconTitleFontColor(String color) {
		iconTitleFontColor = color;
	}

	public void setIconTitleShadowEnable(boolean enable) {
		iconTitleShadowEnable = enable;
	}
}
