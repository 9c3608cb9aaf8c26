/*
 * Keeps one SaveRecord in a static cache and persists it as the single record of the "UserInfo"
 * record store. load reads the store only on its first call, then returns the same instance.
 * saveCached writes that instance back, while save writes a given record without touching the
 * cache. Every access opens the store, creating it if absent, and closes it in finally.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class UserInfoStore {
    private static SaveRecord cachedInfo;
    private static RecordStore recordStore;

    public static SaveRecord load() {
        if (cachedInfo == null) {
            byte[] bytes = null;

            try {
                recordStore = RecordStore.openRecordStore("UserInfo", true);
                // Record IDs in a fresh store start at 1, so the first record added by save is the
                // one read here.
                if (recordStore.getNumRecords() > 0) {
                    bytes = recordStore.getRecord(1);
                    cachedInfo = SaveRecord.deserialize(bytes);
                }
            } catch (Exception e) {
                System.out.println("载入数据错误!");
                e.printStackTrace();
            } finally {
                close();
            }

            if (cachedInfo == null) {
                // A missing record or any read failure yields a fresh SaveRecord, so load never
                // returns null.
                cachedInfo = new SaveRecord();
            }
        }

        return cachedInfo;
    }

    public static void save(SaveRecord saveRecord) {
        try {
            byte[] serialized = saveRecord.serialize();
            recordStore = RecordStore.openRecordStore("UserInfo", true);

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, serialized, 0, serialized.length);
            } else {
                recordStore.addRecord(serialized, 0, serialized.length);
            }
        } catch (Exception e) {
            System.out.println("存入数据错误!");
            e.printStackTrace();
        } finally {
            close();
        }
    }

    public static void saveCached() {
        // Does nothing when load has never been called.
        if (cachedInfo != null) {
            try {
                byte[] serialized = cachedInfo.serialize();
                recordStore = RecordStore.openRecordStore("UserInfo", true);

                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, serialized, 0, serialized.length);
                } else {
                    recordStore.addRecord(serialized, 0, serialized.length);
                }
            } catch (Exception e) {
                System.out.println("存入数据错误!");
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }

    /**
     * Closes the store on every path, a failed read or write included.
     */
    private static void close() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
