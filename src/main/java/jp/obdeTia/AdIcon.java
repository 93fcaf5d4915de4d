/*
 * Describes one eye-catch ad candidate built from string fields: null arguments keep the "-1"
 * defaults, a priority that does not parse becomes 0, and view stays null until other code builds
 * one. find returns the first candidate whose network matches exactly, or null.
 */
package jp.obdeTia;

import android.view.View;

import java.util.ArrayList;

class AdIcon {
	public String network = "-1"; // imobile,ast,adfuri
	public String type = "-1"; // ad:外部広告パブ
	public String imageName = "-1"; // 画像ファイル名(.jpgを取った残り)
	int priority = 0; // 選ばれる確率の強さ
	View view = null;

	public AdIcon(String network, String type, String imageName, String priority) {
		if (network != null)
			this.network = network;
		if (type != null)
			this.type = type;
		if (imageName != null)
			this.imageName = imageName;
		this.imageName = this.imageName.replace(".jpg", "");
		try {
			this.priority = Integer.parseInt(priority);
		} catch (NumberFormatException e) {
			this.priority = 0;
		}
	}

	public static AdIcon find(ArrayList<AdIcon> selfAdIcons,
			String network) {
		if (network == null)
			return null;
		for (AdIcon icon : selfAdIcons) {
			if (icon.network.equals(network))
				return icon;
		}
		return null;
	}
}
