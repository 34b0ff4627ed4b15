package szy.aac;

/**
 * Every method here is native and needs the FaacDecode library, which the static block loads when
 * the class is initialized.
 */
public class AacDecoder {
    static 
    {
        // 加载本地库。
        System.loadLibrary("FaacDecode");
    }
    
    /**
     * 初始化解码器。
     */
    public native int Init();
    
    /**
     * 解码aac数据。
     * @param in_buffer  -- 要解码的aac数据。
     * @param bytelen    -- aac数据的长度。
     * @param pcm_buffer -- 解码之后的pcm数据。
     * @param channles   -- 通道数。
     * @param pcm_len    -- 保存pcm数据buffer的长度。
     */
    public native int Decode(byte[] in_buffer, int bytelen, byte[] pcm_buffer, int channles, int pcm_len);

    /**
     * 返回采样率。
     */
    public native int GetSamplerates();
}
