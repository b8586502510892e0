/*
 * Builds the argument array for an ffmpeg-style command from one input file, one output file,
 * optional codecs and a list of video filters. The setters store state in fields, and getArgs
 * reads it in a fixed order: "-d", "-y", each input after "-i", the filters after "-vf", then the
 * codecs, with the output last. Setters may be called in any order before getArgs. Filters keep
 * the order in which they were added.
 */
package dortator.adr.jni;

import java.util.ArrayList;
import java.util.List;

import dortator.pda.util.Utils;

/**
 * 传递FFMpeg 参数
 */
public class FFMpegArgs {

	final List<String> inputFiles = new ArrayList<String>();
	final String outputFile;

	public FFMpegArgs(String inputFile, String outputFile) {
		super();
		this.inputFiles.add(inputFile);
		this.outputFile = outputFile;
	}

	String vcodec, acodec;

	public void setCodec(String vcodec, String acodec) {
		this.vcodec = vcodec;
		this.acodec = acodec;
	}

	List<String> vFilter;

	/**
	 * A null or empty varargs call does nothing. The list is created on first use, and each
	 * element is appended as given.
	 */
	public void addVFilter(String... filters) {
		if (filters == null || filters.length == 0)
			return;
		if (vFilter == null)
			vFilter = new ArrayList<String>();
		for (int i = 0; i < filters.length; i++) {
			vFilter.add(filters[i]);
		}
	}

	public void addCropFilter(int width, int height) {
		if (vFilter == null)
			vFilter = new ArrayList<String>();
		// For example, width 640 and height 480 appends "crop=640:480".
		vFilter.add("crop=" + width + ":" + height);
	}

	public void addRotateTransposeFilter(int rotate) {
		// Negative angles are brought up by whole turns and larger ones are reduced by % 360. For
		// example, -90 becomes 270 (transpose=2) and 450 becomes 90 (transpose=1).
		while (rotate < 0)
			rotate += 360;
		if (vFilter == null)
			vFilter = new ArrayList<String>();
		// Zero adds nothing but still leaves an empty list, which getArgs skips. A value that
		// isn't a multiple of 90 throws, and the message shows the angle after the negative shift,
		// so -45 reports "rotate=315".
		switch (rotate % 360) {
		case 0:
			return;
		case 90:
			vFilter.add("transpose=1");
			return;
		case 180:
			vFilter.add("hflip");
			vFilter.add("vflip");
			return;
		case 270:
			vFilter.add("transpose=2");
			return;
		}
		throw new IllegalArgumentException("rotate=" + rotate);
	}

	public String[] getArgs() {
		List<String> vArgs = new ArrayList<String>();
		vArgs.add("-d");
		vArgs.add("-y");
		for (int i = 0; i < inputFiles.size(); i++) {
			vArgs.add("-i");
			vArgs.add(inputFiles.get(i));
		}
		// An empty list counts as no filters. Otherwise the list and ',' go to Utils.listcat to
		// form the single -vf value.
		if (vFilter != null && vFilter.size() > 0) {
			vArgs.add("-vf");
			vArgs.add(Utils.listcat(vFilter, ','));
		}
		if (vcodec != null) {
			vArgs.add("-vcodec");
			vArgs.add(vcodec);
		}
		if (acodec != null) {
			vArgs.add("-acodec");
			vArgs.add(acodec);
		}
		vArgs.add(outputFile);
		return vArgs.toArray(new String[vArgs.size()]);
	}

}
