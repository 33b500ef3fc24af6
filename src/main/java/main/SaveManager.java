/*
 * Shows a slot screen built from fixed product, version, region and service strings plus per-slot
 * tables, and hands control back to the battle screen when the slot closes. Separately, static
 * helpers keep one save record in a record store whose name is built from the same kind of ids.
 * saveRecord serialises a SaveData and loadRecord reads it back in the same field order. Each
 * helper opens the store, does one read or write, and closes it in a finally block.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.SaveData;
import unnamed.SaveSlotScreen;
import unnamed.SlotListener;

public class SaveManager implements SlotListener
{
	/**
	 * Rebuilt on every openSlot call, with this object registered as its listener.
	 */
	private SaveSlotScreen	slotForm;
	private BattleScreen	game;
	/**
	 * Indexed by slot id, as are the display's purchaseDescriptions and menuLabels, so openSlot
	 * takes ids 0 to 6.
	 */
	private byte[]			slotLimits	= { 4, 2, 2, 2, 2, 2, 2 };
	private String			productId 	= "198";
	private String			versionCode  	= "001";
	private String			serviceNumber = "010-00000000";
	private String			regionCode  = "108";

	public SaveManager(BattleScreen game)
	{
		this.game = game;
	}

	public final void openSlot(byte id)
	{
		this.slotForm = null;
		// The slot string is "0" followed by id + 1, so id 0 gives "01" and id 6 gives "07"; the
		// screen also receives whatever displayable is current at this moment.
		this.slotForm = new SaveSlotScreen(this.game.display.midlet, this.game.display.midlet.display.getCurrent(),
				this.productId, this.versionCode, new StringBuffer().append("0").append(id + 1).toString(),
				this.regionCode, slotLimits[id], this.game.display.purchaseDescriptions[id],
				this.game.display.menuLabels[id], this.serviceNumber);
		this.slotForm.setListener(this);
		this.game.display.midlet.display.setCurrent(this.slotForm);
	}

	public final void closeSlot(boolean cancel)
	{
		// The cancel flag reaches the battle screen before its display replaces the slot screen as
		// current.
		this.game.onAction(cancel);
		this.game.display.midlet.display.setCurrent(this.game.display);
	}

	/**
	 * Leaves game null, so openSlot and closeSlot need the other constructor; the static helpers
	 * need neither.
	 */
	public SaveManager()
	{
	}

	/**
	 * Returns null instead of throwing when the store cannot be opened. The name is "dcn" +
	 * productId + versionCode + serverNumber + maxRecords, so "198", "001", an empty server number
	 * and 2 give "dcn198001002".
	 */
	private static RecordStore openStore(String productId, String versionCode, String serverNumber, String regionCode, int maxRecords)
	{
		RecordStore rec = null;
		try
		{
			// A null or empty server number becomes "00", so that part of the store name is never
			// empty.
			if (serverNumber == null || serverNumber.length() == 0) serverNumber = "00";
			if (regionCode != null) regionCode.length();
			// Creates the store if needed, with authmode 1 (AUTHMODE_ANY) and writable set, per
			// the MIDP record store API.
			rec = RecordStore.openRecordStore(
					new StringBuffer().append("dcn").append(productId).append(versionCode).append(serverNumber).append(maxRecords).toString(),
					true, 1, true);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return rec;
	}

	public static SaveData loadRecord(String productId, String versionCode, String serverNumber, String regionCode, int maxRecords)
	{
		RecordStore store = openStore(productId, versionCode, serverNumber, regionCode, maxRecords);
		// Callers get null both when no store opened and when it holds no record yet.
		if (store == null) return null;
		try
		{
			if (store.getNumRecords() == 0) return null;
			// Only record 1 is read, because saveRecord keeps the whole save in that one record.
			byte[] buffer = new byte[store.getRecordSize(1)];
			int bytes = store.getRecord(1, buffer, 0);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer, 0, bytes);
			DataInputStream inputStream = new DataInputStream(byteStream);
			SaveData data = new SaveData();
			// The leading int decides whether fields follow: a code of maxRecords or more, such as
			// 2 with maxRecords 2, yields a SaveData holding just the code.
			int code = inputStream.readInt();
			data.setCode(code);
			// The length check also skips the fields for a record holding only the four code
			// bytes. Field order and types must match saveRecord exactly, or later reads return
			// wrong values or throw.
			if (code < maxRecords && buffer.length > 4)
			{
				data.setScore(inputStream.readInt());
				data.setName(inputStream.readUTF());
				data.setDate(inputStream.readUTF());
				data.setNote(inputStream.readUTF());
				data.setLevel(inputStream.readInt());
				data.setTitle(inputStream.readUTF());
				data.setSubtitle(inputStream.readUTF());
				data.setCleared(inputStream.readBoolean());
				data.setTime(inputStream.readInt());
				data.setTimestamp(inputStream.readLong());
			}
			byteStream.close();
			inputStream.close();
			return data;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			try
			{
				// Also runs after the return inside the try, so an opened store is closed on every
				// path.
				store.closeRecordStore();
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		// Reached only when reading or parsing threw.
		return null;
	}

	public static void saveRecord(SaveData data, String productId, String versionCode, String serverNumber, String regionCode, int maxRecords)
	{
		RecordStore store = openStore(productId, versionCode, serverNumber, regionCode, maxRecords);
		if (store == null) return;
		try
		{
			try
			{
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream outputStream = new DataOutputStream(byteStream);
				// Written first and unconditionally, so loadRecord can tell from it alone whether
				// fields follow.
				outputStream.writeInt(data.getCode());
				if (data.getCode() < maxRecords)
				{
					outputStream.writeInt(data.getScore());
					outputStream.writeUTF(data.getName());
					outputStream.writeUTF(data.getDate());
					outputStream.writeUTF(data.getNote());
					outputStream.writeInt(data.getLevel());
					outputStream.writeUTF(data.getTitle());
					outputStream.writeUTF(data.getSubtitle());
					outputStream.writeBoolean(data.isCleared());
					outputStream.writeInt(data.getTime());
					outputStream.writeLong(data.getTimestamp());
				}
				byte[] result = byteStream.toByteArray();
				// The first save adds record 1 and later saves overwrite it, so the store holds at
				// most one record.
				if (store.getNumRecords() == 0) store.addRecord(result, 0, result.length);
				else store.setRecord(1, result, 0, result.length);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException exception)
			{
				exception.printStackTrace();
			}
			catch (RecordStoreException exception)
			{
				exception.printStackTrace();
			}
		}
	}
}
