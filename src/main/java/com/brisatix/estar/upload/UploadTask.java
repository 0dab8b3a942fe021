/*
 * Zips one file, posts it as a multipart form to the server's upload.php, deletes the zip and
 * reports the outcome to the owner's handler as a message with what = 11. Control runs
 * doInBackground, then runUpload, then uploadFile, which calls compressFile and readResponse.
 * Helpers report failure through the resultCode field: -1 means no network or an I/O error, -2 a
 * failed compression and -5 a non-200 reply, while 1 means success. runUpload sets owner.uploading
 * to true on success, -2 or -5, and to false on -1.
 */
package com.brisatix.estar.upload;

import android.os.AsyncTask;
import android.os.Message;

import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.utility.ExternalLinks;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UploadTask extends AsyncTask<String, Void, Void> {
	/**
	 * Starts at 1 and is overwritten by whichever helper fails. An AsyncTask runs only once, so
	 * each upload gets a fresh value.
	 */
	int resultCode = 1;
	final UploadManager owner;

	public UploadTask(UploadManager uploadManager) {
		owner = uploadManager;
	}

	/**
	 * Writes a zip beside the original. For "/d/x/data.csv" the entry is "data.csv" and the output
	 * is "/d/x/data.zip". A '.' must follow the last '/', or substring throws. Returns "" on any
	 * I/O failure.
	 */
	String compressFile(String fileName) {
		int bytesRead;
		byte[] buffer = new byte[1024];

		String zipEntryName = fileName.substring(fileName.lastIndexOf("/") + 1,
				fileName.lastIndexOf("."));
		String entryName = fileName.substring(fileName.lastIndexOf("/") + 1);
		String tmpFileName = fileName.substring(0, fileName.lastIndexOf("/")
				+ 1);

		// the streams are closed on every path
		try (FileOutputStream out = new FileOutputStream(tmpFileName
					+ zipEntryName + ".zip");
			ZipOutputStream zout = new ZipOutputStream(out)) {
			zout.putNextEntry(new ZipEntry(entryName));
			try (FileInputStream in = new FileInputStream(fileName)) {

			// read returns -1 at end of file, which ends the loop.
			while ((bytesRead = in.read(buffer)) > 0) {
				zout.write(buffer, 0, bytesRead);
			}

			in.close();
			}
			zout.closeEntry();
			zout.close();

		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e2) {
			return "";
		}

		return tmpFileName + zipEntryName + ".zip";
	} /* End of compressFile() */

	// Uploads the file with full path fileName and compresses it before
	// uploading
	protected Void runUpload(String... filenames) {
		// Only the first argument is uploaded.
		String fileName = filenames[0];

		Message msg = owner.handler.obtainMessage();
		msg.what = 11;

		// With no network no zip is made, and the handler gets arg1 = -1.
		if (SystemReader.isNetworkConnected(owner.context)) {
			if (uploadFile(fileName)) {
				owner.uploading = true;
				msg.arg1 = 1;
			} else {
				// A false result always arrives with resultCode set, so arg1 carries the failure
				// reason to the handler.
				if (resultCode == -1) {
					owner.uploading = false;
				} else if (resultCode == -5 || resultCode == -2) {
					owner.uploading = true;
				}
				msg.arg1 = resultCode;
			}
		} else {
			msg.arg1 = -1;
			owner.uploading = false;
		}
		owner.handler.sendMessage(msg);

		return null;
	} /* End of runUpload() */

	/**
	 * Reads the whole reply body into s, which is then discarded. Success means only that the body
	 * could be read, and an IOException sets resultCode to -1.
	 */
	boolean readResponse(HttpURLConnection conn) {
		boolean isSuccess = false;

		try {
			String s = "";
			InputStream is = conn.getInputStream();
			// retrieve the response from server
			BufferedReader httpin = new BufferedReader(
					new InputStreamReader(is));

			while (true) {
				String ss = httpin.readLine();
				if (ss == null) {
					break;
				}
				s += ss;
			}
			is.close();
			isSuccess = true;

		} catch (IOException e) {
			resultCode = -1;
			e.printStackTrace();
		}
		return isSuccess;
	} /* End of readResponse() */

	boolean uploadFile(String fileName) {
		File zipFile;
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		final String crlf = "\r\n", twoHyphens = "--",
				boundary = "*****";
		int maxBufferSize = 1024;
		boolean isSuccess = false;

		// From here on, fileName names the zip, which is deleted at the end.
		fileName = compressFile(fileName);
		// On a failed compression no zip exists, so the method returns before the delete.
		if (fileName.isEmpty()) {
			resultCode = -2;
			return false;
		}

		try {
			FileInputStream in = new FileInputStream(fileName);
			HttpURLConnection conn = (HttpURLConnection) (new URL(
					ExternalLinks.serverBase() + "/estar-php/upload.php").openConnection());
			// Don't use a Cached Copy
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");

			String Filename = fileName.substring(
					fileName.lastIndexOf("/") + 1);
			// The server gets the zip's name, such as "data.zip", not the original file's name.
			conn.setRequestProperty("File-Name", Filename);
			conn.setRequestProperty("Unique-Id", SystemReader
					.getUniqueId(owner.preferences, owner.context));
			conn.setRequestProperty("Estar-Version",
					SystemReader.getAppVersionCode(owner.context));
			// This boundary must match the delimiters written to the body below.
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// The body holds one form part named "file_name", and its headers end with a blank
			// line before the raw bytes.
			dos.writeBytes(twoHyphens + boundary + crlf);
			dos.writeBytes("Content-Disposition: form-data; name=\"file_name\";"
					+ "filename=\"" + Filename + "\"" + crlf);
			dos.writeBytes(crlf);

			// create a buffer of maximum size
			synchronized (owner.lock) {
				// The copy holds the lock shared through UploadManager. The buffer is sized once
				// from available(), and each read asks for at most min(available, 1024). A
				// 2500-byte zip goes out as 1024, 1024 and 452 bytes, then available() is 0, read
				// returns 0 and the loop stops. An empty zip writes nothing.
				bytesAvailable = in.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];

				// read file and write it into form...
				bytesRead = in.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = in.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = in.read(buffer, 0, bufferSize);
				}
			}

			// send multipart form data necesssary after file data...
			dos.writeBytes(crlf);
			// The closing delimiter is the boundary followed by two hyphens.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
			// getResponseCode sends the request and blocks until the status line arrives.
			int serverResponseCode = conn.getResponseCode();
			conn.getResponseMessage();

			if (serverResponseCode == 200) {
				isSuccess = readResponse(conn);
			} else {
				// Any status other than 200 becomes -5 without reading the body.
				resultCode = -5;
			}

			conn.disconnect();
			in.close();

			dos.flush();
			dos.close();
		} catch (MalformedURLException ex) {
			resultCode = -1;
		} catch (IOException ioe) {
			resultCode = -1;
		}
		// remove the compressed file
		zipFile = new File(fileName);
		zipFile.delete();

		return isSuccess;
	} /* End of uploadFile{} */

	@Override
	protected Void doInBackground(String... filenames) {
		// Runs on the AsyncTask worker thread. The result reaches the UI only through the handler
		// message.
		return runUpload(filenames);
	}

} /* end of class UploadTask() */
