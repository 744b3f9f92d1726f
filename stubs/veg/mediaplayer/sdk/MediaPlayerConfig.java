// Stand-in for the VXG Media Player SDK's MediaPlayerConfig (veg.mediaplayer.sdk): the settings a
// MediaPlayer is opened with. Only the setters the app calls; the stand-in player reads the URL
// and the connection timeout, the other values are kept as given.
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {

    String connectionUrl;
    int connectionNetworkProtocol;
    int connectionDetectionTime;
    int connectionTimeout;
    int connectionBufferingTime;
    int decodingType;
    int rendererType;
    int synchroEnable;
    int synchroNeedDropVideoFrames;
    int enableColorVideo;
    int enableAspectRatio;
    int dataReceiveTimeout;
    int numberOfCPUCores;

    public void setConnectionUrl(String url) {
        connectionUrl = url;
    }

    public void setConnectionNetworkProtocol(int protocol) {
        connectionNetworkProtocol = protocol;
    }

    public void setConnectionDetectionTime(int ms) {
        connectionDetectionTime = ms;
    }

    public void setConnectionTimeout(int ms) {
        connectionTimeout = ms;
    }

    public void setConnectionBufferingTime(int ms) {
        connectionBufferingTime = ms;
    }

    public void setDecodingType(int type) {
        decodingType = type;
    }

    public void setRendererType(int type) {
        rendererType = type;
    }

    public void setSynchroEnable(int enable) {
        synchroEnable = enable;
    }

    public void setSynchroNeedDropVideoFrames(int drop) {
        synchroNeedDropVideoFrames = drop;
    }

    public void setEnableColorVideo(int enable) {
        enableColorVideo = enable;
    }

    public void setEnableAspectRatio(int mode) {
        enableAspectRatio = mode;
    }

    public void setDataReceiveTimeout(int ms) {
        dataReceiveTimeout = ms;
    }

    public void setNumberOfCPUCores(int cores) {
        numberOfCPUCores = cores;
    }
}
