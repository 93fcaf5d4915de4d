package selvevik.app.selvevikBox;

import jp.obdeTia.DebugFlags;

/**
 * The music box's values for the engine. SDK keys the app does not give stay "". The server
 * addresses can be set with the system properties selvevik.serverUrl and selvevik.dataServerUrl.
 */
public class AppConfigFactory
{
	public static DebugFlags createAppConfig()
	{
		DebugFlags f = new DebugFlags();
		f.serverUrl = System.getProperty("selvevik.serverUrl", f.serverUrl);
		f.dataServerUrl = System.getProperty("selvevik.dataServerUrl", f.dataServerUrl);
		f.designWidth = 640;
		f.designHeight = 960;
		f.keyA = 3;
		f.keyB = 2749;
		f.appTag = "selvevikBox";
		f.productName = "selvevikBox";
		f.defaultAppName = "selvevikBox";
		f.titleJp = f.titleEn = "selvevikBox";
		f.saveKey = "selvevikBox";
		return f;
	}
}
