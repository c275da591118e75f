package pattern;

/**
 * Implementations pass the outcome to a FIDO result callback; onError receives the pattern view's
 * raw code.
 */
public interface PatternCallback {
    /**
     * Execute the operation to get signature for Crypto Object object.
     * <br/><br/>
     * 執行 獲取 Crypto Object 簽章的作業。
     */
    void execute();

    /**
     * Process the error operation.
     * <br/><br/>
     * 處理錯誤作業。
     * @param errorCode The error code reported by the pattern view.
     *                  <br/><br/>
     *                  圖形鎖畫面回報的錯誤碼。
     */
    void onError(int errorCode);
}
