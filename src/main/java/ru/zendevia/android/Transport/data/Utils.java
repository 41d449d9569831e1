/*
 * Static helpers for blank-string checks, copying a stream to a file, building device debug text
 * and attaching that text to exception stack traces.
 */
package ru.zendevia.android.Transport.data;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Utils {
    public static boolean isEmpty(String value) {
        if (value == null)
            return true;
        
        return value.trim().length() == 0;
    }
    
	public static boolean copyFile(InputStream input, String toFile) throws IOException {
		// The stream is closed even when the copy throws.
		try (OutputStream output = new FileOutputStream(toFile)) {

			byte[] buffer = new byte[1024];
			int count;
			// Copies in 1 KB chunks until read returns 0 or less; the input stream is left open
			// for the caller.
			while ((count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			output.flush();
			output.close();

			return true;
		} catch (IOException ex) {
			// Tags the exception and rethrows it, so the method either returns true or throws,
			// never returns false.
			Utils.modifyStackTrace(ex, toFile + " copying error " + getDebugInfo());
			throw ex;
		}
	}
    
    public static String getDebugInfo() {
        String ret = "Debug-infos:";
        ret += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        ret += "\n OS API Level: " + Build.VERSION.SDK;
        ret += "\n Device: " + Build.DEVICE;
        ret += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        return ret;     
    }
    
    public static void modifyStackTrace(Throwable ex, String message) {
    	StackTraceElement[] elements = ex.getStackTrace();

    	ArrayList<StackTraceElement> list = new ArrayList<StackTraceElement>();
    	// A synthetic first frame, whose class name holds the debug text and whose method name
    	// holds the message.
    	StackTraceElement element = new StackTraceElement(Utils.getDebugInfo(), message,	"", 0);
    	list.add(element);
    	for (int i=0; i<elements.length; i++) {
    		list.add(elements[i]);
    	}
    	
    	// The list is longer than elements, so toArray allocates a new array.
    	ex.setStackTrace(list.toArray(elements));
    }

	public static String getAppDir(Context context, String string) {
		// Builds the data directory, "/data/", the package name and then string, ending in a
		// slash.
		return String.format("%s/data/%s/%s/", Environment.getDataDirectory(), context.getPackageName(), string);
	}
}
