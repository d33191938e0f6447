/*
 * Supplies a per-install id. The first call reads the first line of files/uuid, or makes a new id
 * and writes it there, then keeps it in a static field so later calls skip the file. getUUID is
 * synchronized, so concurrent first calls get the same id.
 */
package org.cocos2dx.javascript.track;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

public class UUIDUtil
{
  private static String uuid;

  public static synchronized String getUUID(Context context)
  {
	if (uuid != null) {
  		return uuid;
  	} else {
  		File uuidFile = new File(context.getFilesDir(), "uuid");
  		FileReader reader = null;
        try {
            reader = new FileReader(uuidFile);
        	// An empty file gives null or "" here, and then a new id is made as for a missing file.
        	uuid = new BufferedReader(reader).readLine();
        	if (uuid == null || uuid.isEmpty()) {
        		uuid = createUUID();
        		persist(uuidFile, uuid);
        	}
  		} catch (Exception e) {
  			uuid = createUUID();
  			persist(uuidFile, uuid);
  		} finally {
  			try {
				// reader is null when FileReader failed, and the resulting exception is ignored.
				reader.close();
			} catch (Exception ex) {
				// ignore
			}
  		}
  		// Gives "" only when uuid is null.
  		return uuid==null?"":uuid;
  	}
  }
  
  static String createUUID() {
	  // A 36-character UUID followed by three numbers from 0 to 999, so the id has 39 to 45
	  // characters.
	  return UUID.randomUUID() + String.valueOf(System.currentTimeMillis() % 1000) + String.valueOf(SystemClock.currentThreadTimeMillis() % 1000) + String.valueOf(SystemClock.elapsedRealtime() % 1000);
  }
  
  /**
   * Write failures are ignored. The id stays in memory for this process, but the next launch finds
   * no file and makes a new one.
   */
  private static void persist(File file, String uuid) {
	  FileWriter writer = null;
	  try {
		file.getParentFile().mkdirs();
  		writer = new FileWriter(file);
  		writer.write(uuid);
		writer.close();
	} catch (Exception ex) {
		// ignore
	} finally {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (Exception e) {
			// ignore
		}
	}
  }

  private UUIDUtil() {}
}
