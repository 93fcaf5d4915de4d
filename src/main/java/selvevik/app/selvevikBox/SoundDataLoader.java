/*
 * Fetches and tracks the sound and image files the app plays and shows, driven by a
 * comma-separated index that is parsed into dataMap. The first branch of onLoadDataEnd reads the
 * downloaded temp index, picks a mirror host, and counts outdated files per type by comparing the
 * index's versions with those stored in SharedPreferences. After the user confirms,
 * checkAllDownloads fetches one file at a time: sounds first, then ss, icon and name images, with
 * each finished file returning through onLoadDataEnd. needsUpdate and remoteVersions hold flags
 * for only one type at a time, so loadVersionFlags must run for a type before isTypeUpToDate,
 * countOutdated or saveVersion use them. When nothing remains, the temp index is copied over
 * soundData_a.txt and the listener is told loading finished.
 */
package selvevik.app.selvevikBox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SoundDataLoader {

	private AppActivity activity;
	private LoadListener listener;

	/**
	 * Maps each index key to its values as strings; it starts with built-in defaults and is
	 * replaced wholesale by every loadTxtData that opens its file.
	 */
	private HashMap<String, ArrayList<String>> dataMap;

	/**
	 * startDownload appends "soundBox/" and the relative path to this, and onLoadDataEnd replaces
	 * it with one of the dlLink hosts.
	 */
	private String baseUrl;

	/**
	 * Text is chosen by checking japanese first, then korean, else English, so Korean text appears
	 * only when japanese is false.
	 */
	boolean japanese = true;
	private boolean korean = false;


	/**
	 * Per-index flags (1 means a download is needed) and server versions for the type last passed
	 * to loadVersionFlags; both arrays are rebuilt on each such call.
	 */
	private int[] needsUpdate;
	private int[] remoteVersions;


	private boolean allowRunWithoutLoad;

	/**
	 * onLoadDataEnd tells which type finished from this name's prefix, and saveVersion records the
	 * version at currentIndex.
	 */
	private String currentFile = "";

	private int currentIndex = -1;
	/**
	 * Slots are sound, ss, icon image and name image in that order; each stays -1 until the index
	 * is processed, then holds that type's pending count, decremented as files finish.
	 */
	public int[] remaining = {-1, -1, -1, -1};
	int[] totals = new int[4];
	/**
	 * checkAllDownloads sets each flag once its type has nothing left, and it only moves on to a
	 * type after every earlier type is done.
	 */
	private boolean soundDone = false;
	private boolean ssDone = false;
	private boolean nameDone = false;
	private boolean iconDone = false;
	private boolean firstRun = false;

	/**
	 * The millisecond clock is cast to int first, which may wrap negative, so % 1000 gives
	 * -999..999 and the id lands in 1..1999.
	 */
	public int dialogId = (int) System.currentTimeMillis() % 1000 + 1000;

	boolean progressShown = false;

	public SoundDataLoader(AppActivity matActivity, LoadListener loadListener){

		activity = matActivity;
		listener = loadListener;

		baseUrl = activity.globalApp.debugFlags.dataServerUrl;// "http://data.example/php/"

		// Every construction resets stored sound versions for indices 0 to 10 to 0, so any remote
		// version above 0 marks those sounds outdated; higher indices keep their stored values.
		SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("soundVersion", Context.MODE_PRIVATE).edit();
		for( int lp1 = 0; lp1 < 11; lp1++ )
		{
			editor.putInt( "" + lp1, 0 );
		}
		editor.commit();

		// A missing value reads as 0, so firstRun stays true until checkAllDownloads stores 1
		// after a full successful pass.
		int isFirstLoad = activity.getApplicationContext().getSharedPreferences("soundLoadData", Context.MODE_PRIVATE).getInt("isFirstLoad",0);
		if ( isFirstLoad == 0)
		{
			firstRun = true;
		}

		//dataMapにデータをセット
		dataMap = new HashMap();

		// Defaults used until an index file is read; each per-sound list below has 17 entries,
		// matching numOfBGM.
		ArrayList<String> modList = new ArrayList();
		modList.add("17");
		dataMap.put("numOfBGM", modList);

		modList = new ArrayList();
		{
			String[] strAry = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "12", "13", "9", "14", "15", "16", "10", "11"};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		dataMap.put("soundList", modList);

		modList = new ArrayList();
		{
			String[] strAry = {"0", "0", "1", "1", "2", "2", "2", "2", "2", "4", "5", "6", "2", "2", "4", "4", "4"};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		dataMap.put("soundIconList", modList);


		modList = new ArrayList();
		{
			String[] strAry = {"4", "8", "10", "7", "4", "1", "7", "11", "8", "1", "6", "9", "5", "11", "7", "9", "7"};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		dataMap.put("soundColorList", modList);

		modList = new ArrayList();
		{
			String[] strAry = {"0", "0", "0", "0", "0", "1", "0", "0", "0", "0", "0", "0", "1", "0", "1", "0", "0"};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		dataMap.put("soundNoChangeBGList", modList);

		modList = new ArrayList();
		{
			String[] strAry = {"2", "2", "2", "2", "2", "1", "2", "2", "2", "2", "2", "1", "1", "2", "1", "1", "1"};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		dataMap.put("soundLoopList", modList);

		modList = new ArrayList();
		{
			String[] strAry = {"1"};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		// With these defaults, getCount returns 1 for both icon and name images.
		dataMap.put("numOfICONIMAGE", modList);

		modList = new ArrayList();
		{
			String[] strAry = {"1"};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		dataMap.put("numOfNAMEIMAGE", modList);

		modList = new ArrayList();
		{
			String[] strAry = {"avoooidHero", "flyyyHero", "slashHero", "-1", "starVanisher", "starVanisherS", "starVanisherUUUM", "", "", "", ""};
			for( int lp1 = 0; lp1 < strAry.length ; lp1++ )
				modList.add(strAry[lp1]);

		}
		dataMap.put("soundAPPLinkURL", modList);

		modList = new ArrayList();
	}

	/**
	 * isForce is ignored; this always reports success.
	 */
	public void notifyLoaded(boolean isForce){	listener.onLoadFinished(); }

	/**
	 * Type 0 is a failed connection, 1 an inaccessible SD card, 2 too little SD space and 3 a
	 * failed load. Types 1 and 2 have no Korean text, so Korean falls back to English.
	 */
	private void showErrorDialog(int type)
	{
		// After the first run, a connection failure aborts quietly without a dialog, letting the
		// app continue on data it already has.
		if ( type == 0 && !firstRun )
		{
			listener.onLoadAborted(false, allowRunWithoutLoad);
			return;
		}

		String title = null;
		String message = null;
		String btn = null;

		if( type == 0)
		{
			title = japanese?"ネットワークに\n接続できませんでした":korean?"네트워크에 접속되지 않습니다":"Fail to connect to the internet";
			message = japanese?"申し訳ございません\nこのアプリは初回起動時に\nサウンドデータをDLするために\nインターネット接続が必要です":korean?"죄송합니다\n이 어플은 처음 시작했을때\n사운드 데이터를 DL하기 위해\n인터넷 접속이 필요합니다":"Sorry.\nThis application requires internet connection\nto download the sound data\nto run the application at the first time."  ;
		}
		else if( type == 1)
		{
			title = japanese?"SDカードに\nアクセス出来ませんでした":"Fail to connect to the SD-card";
			message = japanese?"申し訳ございません\nこのアプリは\nサウンドデータを使用するために\nSDカードが必要です":"Sorry.\nThis application requires SD-card connection\nto download the sound data\nto run the application at the first time.";
		}
		else if( type == 2)
		{
			title = japanese?"SDカードの\n要領が足りません":"Fail to connect to the SD-card";
			message = japanese?"申し訳ございません\nSDカードの空き要領をお確かめの上\nもう一度お試しください":"Sorry.\nThis application requires SD-card connection\nto download the sound data\nto run the application at the first time.";
		}
		else if( type == 3)
		{
			title = japanese?"読み込みに失敗しました":korean?"파일을 읽는데 실패하였습니다":"Can not Network";
			if ( firstRun)
				message = japanese?"申し訳ございません\nこのアプリは初回起動時に\nサウンドデータをDLするために\nインターネット接続が必要です\nのちほど、もう一度お試しください":korean?"죄송합니다\n이 어플은 처음 시작했을때\n사운드 데이터를 DL하기 위해\n인터넷 접속이 필요합니다\n잠시후, 다시 시도해 주시기 바랍니다":"Sorry.\nThis app needs Internet connection\nto the DL sound data\nat initial startup.\nPlease try again later.";
			else
				message = japanese?"インターネットに接続しているか\nご確認ください":korean?"인터넷에 접속되어 있는지\n확인해 주시기 바랍니다":"Check your internet connection." ;
		}

		btn = "OK";
		// On first run, and for an unreadable SD card, the only button quits the app instead of
		// dismissing.
		if( firstRun ||type == 1)
			btn = japanese?"アプリを終了する":korean?"어플을 종료합니다":"End the App";

		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg. setIcon(R.drawable.ic_launcher);
		dlg. setPositiveButton(btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if( firstRun || type == 1)
					activity.finish();
				else {
					if( type == 3)
					{
						// Reloads the committed index so dataMap holds the data already on the
						// device rather than the downloaded temp index, then resumes without the
						// update.
						loadTxtData("soundData_a.txt");
						if( progressDialog != null) {
							progressDialog.dismiss();
							activity.dismissDialog(dialogId);
						}
						listener.onLoadAborted(false, allowRunWithoutLoad);
					}
					else
						listener.onLoadAborted(false, allowRunWithoutLoad);
				}
			}
		});

		dlg.setTitle(title).setMessage(message).setCancelable(false).create().show();
	}

	/*
	 *
	 *    TXTデータをdataMapにセット
	 *
	 */
	private void loadTxtData( String name)
	{
		// Each line becomes one dataMap entry: the first field is the key and the remaining fields
		// are its values.
		System.out.println("setTXTDataToDic  " + name);

		try {
			File txtFile = getExternalFile(name);
			if (txtFile == null) {
				return;
			}
			FileInputStream fileInputStream = new FileInputStream(txtFile);

			String line;
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			// The map is replaced only after the file has opened, so a missing file throws first
			// and leaves the previous map, defaults included, untouched.
			dataMap = new HashMap<String, ArrayList<String> >();
			while ((line = bufferedReader.readLine()) != null)
			{
				// split with limit 0 drops trailing empty fields: "a,1,2" gives key a with [1, 2],
				// ",,," gives a length-0 array and is skipped, and an empty line gives key "" with
				// an empty list.
				String[] fields = line.split(",", 0);
				if( fields == null || fields.length == 0)
					continue;

				ArrayList<String> arrayList = new ArrayList<String>();

				//一つずつarraylistへ代入
				for( int lp1 = 1; lp1 < fields.length; lp1++)
					arrayList.add(fields[lp1]);

				System.out.println(fields[0] + "  " + arrayList);

				// A repeated key replaces the earlier line's values.
				dataMap.put( fields[0], arrayList);
			}
			fileInputStream.close();
			bufferedReader.close();


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 *
	 *   データを返す
	 *
	 */
	public int getCount(String key)
	{
		// A one-slot array receives the first value of the key, so the result is 0 when the key is
		// absent or its list is empty.
		int[] counts = {0};

		String strKey = key;


		// Version keys are answered by their count keys; with defaults, "soundVersion" and
		// "ssVersion" both give 17 from numOfBGM.
		if( key.equals("soundVersion"))	//サウンドバージョンの格納個数をセット
			strKey = "numOfBGM";
		else if( key.equals("ssVersion"))
			strKey = "numOfBGM";
		else if( key.equals("iconImageVersion"))	//イメージバージョンの格納個数をセット
			strKey = "numOfICONIMAGE";
		else if( key.equals("nameImageVersion"))
			strKey = "numOfNAMEIMAGE";


		fillIntArray(counts, strKey);

		return  counts[0] ;
	}



	/**
	 * Values are copied in list order from slot 0, so datas must be sized to hold every entry; a
	 * missing key leaves datas unchanged.
	 */
	public void fillStringArray(String[] datas, String key)
	{
		ArrayList<String> dataArry = dataMap.get(key);
		if( dataArry == null)
		{
			return;
		}

		if( 0 < dataArry.size() )
		{
			int lp1 = 0;
			for (String strDta : dataArry) {
				if( strDta == null)
				{
					return;
				}
				datas[lp1] = strDta;
				lp1++;
			}
		}
	}

	//引数にint型の配列をとって値を格納していく
	public void fillIntArray(int[] datas, String key) {
		//ArrayListにゲットする
		ArrayList<String> dataArry = dataMap.get(key);
		if (dataArry == null) {
			return;
		}


		if( 0 < dataArry.size() ) {
			//配列に入る数だけ処理を行う
			int lp1 = 0;
			for (String strDta : dataArry) {
				// Copying stops when datas is full, so a one-slot array takes just the first
				// value; a non-numeric entry makes parseInt throw NumberFormatException.
				if( strDta == null|| (datas.length - 1) < lp1 )
				{
					return;
				}
				datas[lp1] = Integer.parseInt(strDta);
				lp1++;
			}
		}
	}

	/*
	 *
	 *    引数のファイル名のExternalFileを返す。
	 *
	 */
	File getExternalFile( String name)
	{
		// Files live in the app's own external files directory, which is created if missing; the
		// returned File may not exist yet.
		File filePath = activity.getExternalFilesDir(null);
		//        外部SDカードなどにファイルがあるかをチェック
		if(!filePath.exists()){
			filePath.mkdir();
		}
		return new File(filePath, name);
	}


	/*
	 *
	 *    DLを開始する
	 *
	 */
	private void prepareDownload(int index, String pKey) {
		// Builds the remote and local names for entry index of the given type; ss and icon images
		// come in Japanese and English variants.
		String baseName = "";
		String ext = "";
		String strFoot = "";

		//　ファイル名の先頭を取得
		if ( pKey.equals("soundVersion"))
		{
			baseName = "bgm_";
			ext = "ogg";
		}
		else if ( pKey.equals("ssVersion"))
		{
			baseName = japanese?"ss_j":"ss_e";
			strFoot = "_000";
			ext = "png";
		}
		else if ( pKey.equals("iconImageVersion"))
		{
			baseName = japanese?"list_icon_j":"list_icon_e";
			ext = "png";
		}
		else if ( pKey.equals("nameImageVersion"))
		{
			baseName = "list_name";
			ext = "png";
		}

		String loadFile;

		// Index is zero-padded to three digits, so sound 7 gives "bgm_007.ogg" and Japanese ss 12
		// gives "ss_j012_000.png".
		if( index < 10)	//0 to 9
			loadFile = baseName + "00" + index + strFoot + "." + ext;
		else if( index < 100)	//10 to 99
			loadFile = baseName + "0" + index + strFoot + "." + ext;
		else	//100 to ‥
			loadFile = baseName + index + strFoot + "." + ext;

		String dlPath = "data_a/" + loadFile;

		//保存先のファイル名から言語の区別を外す
		String resPath = loadFile;
		// The saved name drops the language marker, so "data_a/ss_j012_000.png" is stored as
		// "ss012_000.png".
		resPath = resPath.replace("ss_j", "ss");
		resPath = resPath.replace("ss_e", "ss");
		resPath = resPath.replace("list_icon_j", "list_icon");
		resPath = resPath.replace("list_icon_e", "list_icon");

		startDownload(dlPath, resPath);
		// Overwrites the "data_a/..." path that startDownload stored; onLoadDataEnd matches on
		// prefixes such as "bgm" and "ss", which only the local name carries.
		currentFile = resPath;
		currentIndex = index;
	}


	/**
	 * Starts a FileDownloader fetching baseUrl + "soundBox/" + dlPath into resultPath in the
	 * external files directory.
	 */
	void startDownload(String dlPath, String resultPath) {
		System.out.println("phpUrl" + baseUrl);
		System.out.println("loadFile " + dlPath + "   " + resultPath );
		File resultFile = getExternalFile(resultPath);
		downloadTask = new FileDownloader(activity, baseUrl + "soundBox/" + dlPath, resultFile);
		downloadTask.execute();

		// Called directly with "soundData_a.txt", this value selects the index branch of
		// onLoadDataEnd.
		currentFile = dlPath;
	}

	/**
	 * Completion handler for both the index download and each asset download, told apart by
	 * currentFile.
	 */
	public void onLoadDataEnd() {

		System.out.println( "loadDataDidEnd " + currentFile );
		if( currentFile.equals("soundData_a.txt"))
		{
			// If the temp file can't be opened, dataMap keeps data without numOfDLLINK, so count
			// is 0 and the load-failure dialog appears.
			loadTxtData("soundData_a_tmp.txt");

			int  count = getCount("numOfDLLINK");
			if( count == 0)	// 一時ファイルが読めないかホストが無い
			{
				showErrorDialog(3);
				return;
			}

			String[] strAry = new String[count];
			fillStringArray(strAry, "dlLink");

			baseUrl = "http://" + strAry[0] + "/php/";

			// Picks each host with equal chance: with 3 hosts, index 0 wins 1/3, index 1 wins 2/3
			// × 1/2, and index 2 the remaining 1/3; once tmpCount is 1, rnd is always 0, so a host
			// is always chosen.
			int tmpCount = count;
			for( int lp2 = 0; lp2 < count; lp2++)
			{
				if( 0 < tmpCount)
				{
					int rnd = (int)((Math.random() * tmpCount) % tmpCount);
					if( rnd != 0)
					{
						tmpCount--;
						continue;
					}
				}
				baseUrl =  "http://" + strAry[lp2] + "/php/";
				break;
			}
			for( int lp1 = 0; lp1 < count; lp1++)
			{
				System.out.println( "phpUrl " + baseUrl + "  " + lp1 + "   " + strAry[lp1]);
			}


			// Each loadVersionFlags overwrites the shared flags, so after these lines they belong
			// to name images; later code reloads a type's flags before using them.
			loadVersionFlags("soundVersion");
			totals[0] = remaining[0] = countOutdated("soundVersion");
			loadVersionFlags("ssVersion");
			totals[1] = remaining[1] = countOutdated("ssVersion");
			loadVersionFlags("iconImageVersion");
			totals[2] = remaining[2] = countOutdated("iconImageVersion");
			loadVersionFlags("nameImageVersion");
			totals[3] = remaining[3] = countOutdated("nameImageVersion");

			// Nothing outdated: the temp index is committed at once without asking the user.
			if( remaining[0] == 0 && remaining[1] == 0 && remaining[2] == 0 && remaining[3] == 0)
			{
				commitTmpData();

				if( progressDialog != null) {
					progressDialog.dismiss();
					activity.dismissDialog(dialogId);
				}
			}
			else
			{
				showDownloadConfirm();
			}
		}
		else {
			// An asset finished: store its version in its type's preferences, count it off, and
			// start the next download or finish.
			if( currentFile.startsWith("bgm"))
			{
				saveVersion("soundVersion");
				remaining[0]--;
			}
			else if( currentFile.startsWith("ss"))
			{
				saveVersion("ssVersion");
				remaining[1]--;
			}
			else if( currentFile.startsWith("list_icon"))
			{
				saveVersion("iconImageVersion");
				remaining[2]--;
			}
			else if( currentFile.startsWith("list_name"))
			{
				saveVersion("nameImageVersion");
				remaining[3]--;
			}
			checkAllDownloads();
		}
	}

	FileDownloader downloadTask;
	ProgressDialog progressDialog;
	/**
	 * Polls the running download every 33 ms to refresh the progress dialog; polling stops once
	 * the task is finished, and a cancelled task shows the load-failure dialog.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if( downloadTask.isCancelled() )
			{
				showErrorDialog(3);
			}
			else if( downloadTask.getStatus() == AsyncTask.Status.FINISHED)
			{
			}
			else
			{
				// Sound progress reads done/total, e.g. totals 5 and remaining 3 gives "2/5"; the
				// image line counts only ss and icon images.
				if( remaining[0] != 0)
					progressDialog.setMessage( (japanese?"サウンドファイル : ":"Sound files : ") + (totals[0]  - remaining[0]) +"/" + totals[0]);
				else
					progressDialog.setMessage( (japanese?"画像ファイル : ":"Image files : ") + (totals[1] + totals[2] - remaining[1] - remaining[2]) +"/" + (totals[1] + totals[2]) );
				progressDialog.setProgress((int) (downloadTask.getProgress()));
				handler.sendEmptyMessageDelayed(0, 33);
			}
		};
	};

	/**
	 * Starts the polling loop; the message code is dialogId, which handleMessage ignores.
	 */
	private void updateProgress()
	{
		if( progressDialog != null) {
			progressDialog.setProgress(0);
			handler.sendEmptyMessage(dialogId);
			progressShown = true;
		}
	}
	/**
	 * Advances through the four types in order; when a type turns out complete, the next type's
	 * flags are loaded and checked in the same call, so one call can pass several finished types.
	 */
	private void checkAllDownloads()
	{
		if( !progressShown)
			updateProgress();
		if( !soundDone)
		{
			soundDone = isTypeUpToDate("soundVersion");

			if( soundDone)	//全てのサウンドのDLが終わったらImageのDLを判断
			{
				loadVersionFlags("ssVersion");
			}
		}
		if( soundDone && !ssDone)
		{
			ssDone = isTypeUpToDate("ssVersion");

			if( ssDone)	//ssのDLが終わったらアイコン画像のDLを判断
			{
				loadVersionFlags("iconImageVersion");
			}
		}
		if( soundDone && ssDone && !iconDone)
		{
			iconDone = isTypeUpToDate("iconImageVersion");

			if( iconDone)	//アイコン画像のDLが終わったら名前画像のDLを判断
			{
				loadVersionFlags("nameImageVersion");
			}
		}
		if( soundDone && ssDone && iconDone && !nameDone)
		{
			nameDone = isTypeUpToDate("nameImageVersion");
		}

		// Marks the first load complete only after every type is current, so an interrupted first
		// run prompts again next time.
		if( soundDone && ssDone && iconDone && nameDone)
		{
			SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("soundLoadData", Context.MODE_PRIVATE).edit();
			editor.putInt("isFirstLoad", 1);
			editor.commit();

			if( progressDialog != null) {
				progressDialog.dismiss();
				activity.dismissDialog(dialogId);
			}

			commitTmpData();
		}
	}

	/*
	 *
	 *    筐体にDLしたtxtデータをコミットする
	 *
	 */
	private void commitTmpData()
	{

		// Copies the downloaded temp index over the committed one; onLoadFinished is called only
		// if the copy succeeds.
		File tmpFile = getExternalFile("soundData_a_tmp.txt");
		File dataFile = getExternalFile("soundData_a.txt");

		FileChannel inChannel = null;
		try {
			inChannel = new FileInputStream(tmpFile).getChannel();
			FileChannel outChannel = new FileOutputStream(dataFile).getChannel();

			inChannel.transferTo(0, inChannel.size(), outChannel);

			inChannel.close();
			outChannel.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showErrorDialog(3);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
			showErrorDialog(3);
			return;
		}

		listener.onLoadFinished();
	}

	/*
	 *
	 *    アップデートチェック[URLにDLしにいく前にアラートを出す]
	 *
	 */
	private void showDownloadConfirm()
	{
		String statPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(statPath);
		DecimalFormat format = new DecimalFormat("####Mbyte");
		// The cast to long comes before the multiply, so the product is computed in long:
		// 4096-byte blocks × 262144 free = 1,073,741,824 bytes, shown as 1024 MB.
		long  size = (long)stat.getBlockSize() * stat.getAvailableBlocks() / 1024 / 1024;

		System.out.println( "statFs.getBlockCount()" + stat.getBlockSize() + "  " +stat.getBlockCount() + "   " +format.format( size ));

		String message = null;
		// Estimated MB per file: 1.5 per sound, 0.1 per ss image and 0.04 per icon or name image;
		// remaining {3, 2, 1, 1} gives 4.78, shown as 4, and a total under 1 is shown as 1.
		float fileSize = remaining[0] * 1.5f + remaining[1] * 0.1f + remaining[2] * 0.04f + remaining[3] * 0.04f;
		if( (int)fileSize <= 0 )
			fileSize = 1.0f;

		String title = null;
		String posName = "YES";
		String neuName = null;
		if( firstRun)
		{
			title =  (japanese?"サウンドファイルをDLします":korean?"사운드 파일을 DL합니다":"Download the sound files");
			if( japanese)
			{
				posName = "はい";
				neuName = "アプリを終了する";
			}
			else if( korean)
			{
				posName = "네";
				neuName = "어플을 종료합니다";
			}
			else
			{
				posName = "YES";
				neuName = "End the App";
			}
		}
		else
		{
			title = (japanese?"最新のサウンドファイル\nがあります":korean?"사운드 파일을\n최신 데이터로 합니다":"Update the sound files\nto the latest data.");
			if( japanese)
			{
				posName = "はい";
				neuName = allowRunWithoutLoad?"読み込まずに起動":"いいえ";
			}
			else if( korean)
			{
				posName = "네";
				neuName = allowRunWithoutLoad?"파일을 읽지 않고 시작":"NO";
			}
			else
			{
				posName = "YES";
				neuName = allowRunWithoutLoad?"Run without loading":"NO";
			}
		}
		message = (japanese?"合計約 "+(int)fileSize+"Mbyte です\n(空き容量:"+format.format(size)+")\n\nデータをDLしますか？\n(Wifi環境でのDLを推奨いたします)":korean?"합계 약 "+(int)fileSize+"Mbyte 입니다\n(Free space:"+format.format(size)+")\n\n데이터를 DL합니까?\n(Wifi 환경에서의 DL를 추천합니다)":"Total of about "+(int)fileSize+" M bytes.\n(Free space:"+format.format(size)+")\n\nDownload the data?\n(Wifi connection is recommended.)");

		AlertDialog.Builder dlg = new AlertDialog.Builder( activity );
		dlg. setIcon(R.drawable.ic_launcher);
		dlg. setPositiveButton(posName, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// onLoadDataEnd left name-image flags loaded, so sound flags are reloaded before
				// checkAllDownloads starts the first download.
				activity.showDialog(dialogId);
				loadVersionFlags( "soundVersion");
				checkAllDownloads();
			}
		});
		dlg. setNeutralButton(neuName,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Declining puts the committed index back into dataMap in place of the temp index.
				loadTxtData("soundData_a.txt");
				if( progressDialog != null) {
					progressDialog.dismiss();
					activity.dismissDialog(dialogId);
				}
				if ( firstRun )
					activity.finish();
				else
					listener.onLoadAborted(true, allowRunWithoutLoad);
			}

		});

		dlg.setTitle(title).setMessage(message).setCancelable(false).create().show();
	}

	/*
	 *
	 *		ローカルの保存されているバージョンを読み込んでneedsUpdateとremoteVersionsにセットする
	 *
	 */

	private void loadVersionFlags( String pKey )
	{
		// Stored versions live in a preferences file named after pKey, keyed by index as a string.
		int size = getCount( pKey );

		remoteVersions = new int[size];
		needsUpdate = new int[size];

		fillIntArray( remoteVersions, pKey);

		SharedPreferences pref = activity.getApplicationContext().getSharedPreferences( pKey, Context.MODE_PRIVATE);


		for( int lp1 = 0; lp1 < size; lp1++ )
		{
			needsUpdate[lp1] = 0;
			int ver = pref.getInt( "" + lp1, -1);
			// A missing stored version (-1) or a lower one needs a download: stored 2 with remote
			// 3 is flagged, and stored 3 with remote 3 is not.
			if( ver == -1 || remoteVersions[lp1] > ver)
				needsUpdate[lp1] = 1;
		}
	}

	/*
	 *
	 *	アップデートの必要がなくなったフラグを保存する
	 *
	 */

	private boolean saveVersion( String pKey )
	{
		// currentIndex must belong to the type whose flags are loaded; this holds because files
		// are fetched one type at a time.
		int index = currentIndex;

		needsUpdate[index] = 0;
		SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences( pKey, Context.MODE_PRIVATE).edit();
		editor.putInt("" + index, remoteVersions[index]);
		editor.commit();


		return false;
	}

	/*
	 *
	 *    未DLのファイルがあればそのDLを開始し、全て最新ならtrueを返す
	 *
	 */
	private boolean isTypeUpToDate( String pKey)
	{

		// Starts the first flagged download and returns false, so each call starts at most one
		// download.
		int size = getCount( pKey );
		for( int lp1 = 0; lp1 < size; lp1++ )
		{
			if( needsUpdate[lp1] != 0)
			{
				prepareDownload(lp1, pKey);
				return false;
			}
		}
		return true;
	}

	/*
	 *
	 *    DLする数をカウントしてかえす
	 *
	 */
	private int countOutdated( String pKey ) {
		// Counts flags for whichever type was last loaded, so it must follow loadVersionFlags for
		// the same key.
		int ret = 0;
		int size = getCount( pKey );
		for( int lp1 = 0; lp1 < size; lp1++ )
			if( needsUpdate[lp1] != 0)
				ret++;
		return ret;
	}
}
