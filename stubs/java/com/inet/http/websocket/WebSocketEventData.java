// Stand-in for the host platform: one message to a websocket client; sent as JSON {"event":name,"data":...}.
package com.inet.http.websocket;

public class WebSocketEventData
{
    private String event;

    private Object data;

    /**
     * @param event the event name
     * @param data the payload, may be null
     */
    public WebSocketEventData( String event, Object data )
    {
        this.event = event;
        this.data = data;
    }

    public String getEvent()
    {
        return event;
    }

    public Object getData()
    {
        return data;
    }
}
