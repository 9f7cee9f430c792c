/*
 * Keeps every record in memory and rewrites the whole file on each add or set. The file holds an
 * int count, then each record as an int length followed by its bytes. Record ids are list
 * positions plus one.
 */
package unnamed;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * MIDP record store kept as "<name>.dat" in the app's private files; record ids start at 1.
 */
public final class RecordStore {
	private final String name;
	private final ArrayList<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(String name) {
		this.name = name;
	}

	/**
	 * Reads the stored records; an absent store is created only when create is true.
	 */
	public static RecordStore open(String name, boolean create) throws RecordStoreException {
		RecordStore store = new RecordStore(name);
		try {
			if (DataStore.fileExists(name)) {
				DataInputStream in = new DataInputStream(DataStore.openDataFile(name));
				// Reads the format that save writes: the count first, then each length and its
				// bytes.
				for (int n = in.readInt(); n > 0; n--) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					store.records.add(data);
				}
				in.close();
			} else if (create) {
				// A new store is written at once as an empty file with a count of 0.
				store.save();
			} else {
				throw new RecordStoreException("Record store not found: " + name);
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
		return store;
	}

	public int getNumRecords() throws RecordStoreException {
		return records.size();
	}

	public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		records.add(copy(data, offset, length));
		save();
		// The new record's id is the list size, so the third record added gets id 3.
		return records.size();
	}

	public int getRecordSize(int id) throws RecordStoreException {
		// Ids below 1 or above the count throw IndexOutOfBoundsException from the list.
		return records.get(id - 1).length;
	}

	public byte[] getRecord(int id) throws RecordStoreException {
		// Returns a copy, so a caller changing the array does not change the stored record.
		return records.get(id - 1).clone();
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
		records.set(id - 1, copy(data, offset, length));
		save();
	}

	public void close() throws RecordStoreException {
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		return record;
	}

	private void save() throws RecordStoreException {
		try {
			// The file is the sanitised name plus ".dat" in the app's private files, and it is
			// overwritten each time.
			DataOutputStream out = new DataOutputStream(SystemManager.getActivity().openFileOutput(
					DataStore.sanitizeName(name) + ".dat", Context.MODE_PRIVATE));
			out.writeInt(records.size());
			for (byte[] data : records) {
				out.writeInt(data.length);
				out.write(data);
			}
			out.close();
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}
}
