/*
 * Holds MIME type strings and maps between them and file suffixes with two exact-match string
 * switches. Each switch returns null for anything it doesn't list.
 */
package dortator.commons.util;

public class FileUtils {

	static public final String TEXT_MIMETYPE = "text/plain";
	static public final String TEXT_UTF8_MIMETYPE = "text/plain;charset=utf-8";
	static public final String HTML_MIMETYPE = "text/html";
	static public final String HTML_UTF8_MIMETYPE = "text/html;charset=utf-8";
	static public final String JSON_UTF8_MIMETYPE = "application/json;charset=utf-8";
	static public final String XML_UTF8_MIMETYPE = "text/xml;charset=utf-8";
	static public final String CSV_UTF8_MIMETYPE = "text/csv;charset=utf-8";
	static public final String PDF_MIMETYPE = "application/pdf";
	static public final String DBF_MIMETYPE = "application/x-dbf";
	static public final String XML_MIMETYPE = "text/xml";
	static public final String ZIP_MIMETYPE = "application/zip";
	static public final String OCTETSTREAM_MIMETYPE = "application/octet-stream";
	static public final String OCTETSTREAM_8859_MIMETYPE = "application/octet-stream;charset=iso-8859-1";

	static public final String MS_XLS_MIMETYPE = "application/vnd.ms-excel";
	static public final String MS_XLSX_MIMETYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	static public final String MS_DOC_MIMETYPE = "application/msword";
	static public final String MS_DOCX_MIMETYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	static public final String getSuffixByContentType(String mimetype) {
		if (mimetype != null) {
			// The match is exact and case-sensitive, so "text/plain; charset=utf-8" with a space,
			// or "TEXT/HTML", returns null, and the octet-stream and JSON types have no suffix.
			// The null check is needed because switching on a null String throws
			// NullPointerException.
			switch (mimetype) {
			case TEXT_MIMETYPE:
			case TEXT_UTF8_MIMETYPE:
				return "txt";
			case HTML_UTF8_MIMETYPE:
			case HTML_MIMETYPE:
				return "html";
			case XML_UTF8_MIMETYPE:
			case XML_MIMETYPE:
				return "xml";
			case PDF_MIMETYPE:
				return "pdf";
			case ZIP_MIMETYPE:
				return "zip";
			case MS_XLS_MIMETYPE:
				return "xls";
			case MS_XLSX_MIMETYPE:
				return "xlsx";
			case MS_DOC_MIMETYPE:
				return "doc";
			case MS_DOCX_MIMETYPE:
				return "docx";
			case DBF_MIMETYPE:
				return "dbf";
			case CSV_UTF8_MIMETYPE:
				return "csv";
			}
		}
		return null;
	}

	static public final String getContentTypeBySuffix(String suffix) {
		if (suffix != null) {
			// This direction is not the exact inverse: "html" and "htm" give the UTF-8 HTML type,
			// "txt" gives plain text with no charset, and "dbf" returns null even though
			// DBF_MIMETYPE maps to "dbf". Suffixes must be lower case, so "PDF" returns null.
			switch (suffix) {
			case "txt":
				return TEXT_MIMETYPE;
			case "html":
			case "htm":
				return HTML_UTF8_MIMETYPE;
			case "xml":
				return XML_UTF8_MIMETYPE;
			case "pdf":
				return PDF_MIMETYPE;
			case "zip":
				return ZIP_MIMETYPE;
			case "xls":
				return MS_XLS_MIMETYPE;
			case "xlsx":
				return MS_XLSX_MIMETYPE;
			case "doc":
				return MS_DOC_MIMETYPE;
			case "docx":
				return MS_DOCX_MIMETYPE;
			case "csv":
				return CSV_UTF8_MIMETYPE;
			}
		}
		return null;
	}
}
