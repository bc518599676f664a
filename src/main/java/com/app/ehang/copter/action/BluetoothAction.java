package com.app.ehang.copter.action;

import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.Command;

import java.util.List;

/**
 * What a flight screen can ask of the copter: the link, then the flight commands the page sends.
 */
public interface BluetoothAction {

    void connect(String macAddres);

    void Reconnect(String macAddres);

    void Disconnect();

    void lock();

    void unLock();

    void takeOff();

    void RTL();

    void Loiter();

    void Land();

    void setLoiter();

    void setAltHold();

    void follow();

    void flyTo(LatLng startLatlng);

    void setChannel(Command.Channel channel);

    void setChannel(List<Command.Channel> channel);

    void writePoints();

    void writeTakeOffHeight();

    void getPoints();

    void setTheHeight();

    void setTheYaw();

    void microControl();

    void cameraX();

    void cameraY();
}
