/*
 * Describes one named resource: a path, a delay, a repeat count, three flags, two rows of three
 * string parameters, and a frame index, frame count and file extension for 50 fps, 60 fps and any
 * other rate. The constructor takes every value as a nullable string, parses the numbers and keeps
 * the defaults for nulls. The static finders search a list by name or short name, and the get
 * methods pick the variant for a given fps.
 */
package jp.obdeTia;

import java.util.ArrayList;

class ResourceEntry
{
    public String name = "";
    public String shortName = "";
    public String path = "";
    /**
     * Row 0 is filled from the c0 arguments and row 1 from the c1 arguments; any of them may be
     * null.
     */
    public String[][] params = new String[2][3];

    int delay = 0;
    int repeat = 0;
    boolean reversed;
    boolean flipped;
    boolean mirrored = false;
    /**
     * A count of -1 marks a count that was not given; frames default to 0.
     */
    private int frameAt50 = 0, countAt50 = -1;
	private int frameAt60 = 0, countAt60 = -1;
	private int frameDefault = 0, countDefault = -1;
    private String extAt50 = "gif", extAt60 = "gif", extDefault = "png";

    public ResourceEntry(String nameIn, String shortNameIn, String pathIn, String delayIn, boolean revIn, boolean flipIn,
            String frame50, String count50, String ext50,
            String frameStd, String countStd, String extStd,
            String frame60, String count60, String ext60,
            String repeatIn,
            String c0p0, String c0p1, String c0p2,
            String c1p0, String c1p1, String c1p2)
    {
        if (nameIn != null)
            name = nameIn;
        if (shortNameIn != null)
            shortName = shortNameIn;
        if (pathIn != null)
            path = pathIn;
        reversed = revIn;
        flipped = flipIn;

        // One try covers every parse, so the first bad number stops the rest. If delayIn is "x",
        // delay and every later field (frames, counts, repeat) keep their defaults even when their
        // own strings are valid.
        try
        {
            if (delayIn != null)
                delay = Integer.parseInt(delayIn);
            if (frame50 != null)
                frameAt50 = Integer.parseInt(frame50);
            if (count50 != null)
                countAt50 = Integer.parseInt(count50);
            if (frameStd != null)
                frameDefault = Integer.parseInt(frameStd);
            if (countStd != null)
                countDefault = Integer.parseInt(countStd);
			if (frame60 != null)
				frameAt60 = Integer.parseInt(frame60);
			if (count60 != null)
				countAt60 = Integer.parseInt(count60);
            if (repeatIn != null)
                repeat = Integer.parseInt(repeatIn);
        }
        catch (NumberFormatException e)
        {
        }

		// The extensions are set outside the try, so they still apply after a parse failure.
		if (ext50 != null)
			extAt50 = ext50;
		if (extStd != null)
			extDefault = extStd;
		if (ext60 != null)
			extAt60 = ext60;
        params[0][0] = c0p0; params[0][1] = c0p1; params[0][2] = c0p2;
        params[1][0] = c1p0; params[1][1] = c1p1; params[1][2] = c1p2;
    }

    public static ResourceEntry findByShortName(ArrayList<ResourceEntry> list, String name)
    {
        if (name == null)
            return null;
        for (ResourceEntry item : list)
        {
            // When several entries share a name, the first one in list order wins.
            if (item.shortName.equals(name))
                return item;
        }
        return null;
    }

    public static ResourceEntry findByName(ArrayList<ResourceEntry> list, String name)
    {
        if (name == null)
            return null;
        for (ResourceEntry item : list)
        {
            if (item.name.equals(name))
                return item;
        }
        return null;
    }

    public int getCount(int fps)
    {
		// Only exactly 50 and 60 have their own values; any other fps, such as 30, gets the
		// default variant.
		if (fps == 50)
			return countAt50;
		if (fps == 60)
			return countAt60;
		return countDefault;
    }


    public int getFrame(int fps)
    {
		if (fps == 50)
			return frameAt50;
		if (fps == 60)
			return frameAt60;
		return frameDefault;
    }

    public String getExt(int fps)
    {
		if (fps == 50)
			return extAt50;
		if (fps == 60)
			return extAt60;
		return extDefault;
    }
}
