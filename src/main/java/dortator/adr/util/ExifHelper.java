/*
 * The calls must come in order: createInFile, then readExifData, optionally getOrientation or
 * resetOrientation, then createOutFile and writeExifData. Tag values are held in a map between the
 * read and the write, so a reset orientation is what gets written. Calling readExifData before
 * createInFile hits a null inFile.
 */
package dortator.adr.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the EXIF tags of one image and writes them into another, with the orientation as read or reset.
 */
public class ExifHelper {
	/**
	 * Only these tags are copied; any other tag in the source is left out.
	 */
	static final String[] TAGS = { ExifInterface.TAG_APERTURE, ExifInterface.TAG_DATETIME,
			ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_DATESTAMP,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_PROCESSING_METHOD,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_ISO, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_WHITE_BALANCE };

	private ExifInterface inFile;
	private ExifInterface outFile;
	/**
	 * Tags missing from the source are never stored, so writing does not blank a tag the target
	 * already has.
	 */
	private final Map<String, String> values = new HashMap<String, String>();

	public void createInFile(String filePath) throws IOException {
		inFile = new ExifInterface(filePath);
	}

	public void createOutFile(String filePath) throws IOException {
		outFile = new ExifInterface(filePath);
	}

	public void readExifData() {
		for (String tag : TAGS) {
			String value = inFile.getAttribute(tag);
			if (value != null) {
				values.put(tag, value);
			}
		}
	}

	/**
	 * @return the rotation in degrees: 0, 90, 180 or 270
	 */
	public int getOrientation() {
		String o = values.get(ExifInterface.TAG_ORIENTATION);
		// A missing tag counts as normal, and a non-numeric value makes parseInt throw
		// NumberFormatException. Flipped and transposed codes also give 0.
		switch (o == null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(o)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	public void resetOrientation() {
		values.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
	}

	public void writeExifData() throws IOException {
		// When no out file is set or no tag was read, saveAttributes is not called and the target
		// file is left untouched.
		if (outFile == null || values.isEmpty()) {
			return;
		}
		for (Map.Entry<String, String> e : values.entrySet()) {
			outFile.setAttribute(e.getKey(), e.getValue());
		}
		outFile.saveAttributes();
	}
}
