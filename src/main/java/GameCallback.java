/**
 * Receives each message of a server reply, on SyncClient's worker thread; data is null when the
 * message is empty.
 */
interface GameCallback {
    void receiveData(int code, byte[] data);
}
