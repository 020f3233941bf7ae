/*
 * Flattens an RDP, VNC or View connection into one record that holds the fields of all three kinds
 * and can be written out as JSON. The static factories set a type code (0 View, 1 RDP, 2 VNC),
 * copy that kind's fields and turn null strings into "". Fields the kind lacks stay null.
 * toJsonObject writes every field under a fixed key, and org.json drops keys whose value is null,
 * so unset fields do not appear in the output.
 */
package com.welletro.pocketcloudfull.helper;

import com.welletro.pocketcloudfull.rdp.RdpConnection;
import com.welletro.pocketcloudfull.view.ViewConnection;
import com.welletro.pocketcloudfull.vnc.VncConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUnion {
    /**
     * None of the factories sets ownerId, so it stays null, and is left out of the JSON, unless
     * setOwnerId is called first.
     */
    private Long ownerId;
    /**
     * Boxed types let settings a connection kind lacks stay null rather than 0. Several of them,
     * such as sound, wallpaper and themes, are filled by none of the factories here.
     */
    private Integer type, sslOn, resolution, port, nla, operatingsystem, 
    console, keyboardlayout, sound, wallpaper, windowsdrag, menuanimation, 
    themes, highqualityfonts, acceptcertificates; 
    private String host, name, username, password, vmwaredomain, vmwaredesktop, domain, tsgw, macaddress;

    public Long getOwnerId() {
        return ownerId;
    }
    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }
    public Integer getType() {
        return type;
    }
    public void setType(Integer type) {
        this.type = type;
    }
    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        this.host = host;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getVmwaredomain() {
        return vmwaredomain;
    }
    public void setVmwaredomain(String vmwaredomain) {
        this.vmwaredomain = vmwaredomain;
    }
    public String getVmwaredesktop() {
        return vmwaredesktop;
    }
    public void setVmwaredesktop(String vmwaredesktop) {
        this.vmwaredesktop = vmwaredesktop;
    }
    public Integer getSslOn() {
        return sslOn;
    }
    public void setSslOn(Integer sslOn) {
        this.sslOn = sslOn;
    }
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public Integer getNla() {
        return nla;
    }
    public void setNla(Integer nla) {
        this.nla = nla;
    }
    public String getTsgw() {
        return tsgw;
    }
    public void setTsgw(String tsgw) {
        this.tsgw = tsgw;
    }
    public Integer getConsole() {
        return console;
    }
    public void setConsole(Integer console) {
        this.console = console;
    }
    public Integer getKeyboardlayout() {
        return keyboardlayout;
    }
    public void setKeyboardlayout(Integer keyboardlayout) {
        this.keyboardlayout = keyboardlayout;
    }
    public Integer getResolution() {
        return resolution;
    }
    public void setResolution(Integer resolution) {
        this.resolution = resolution;
    }
    public Integer getOperatingsystem() {
        return operatingsystem;
    }
    public void setOperatingsystem(Integer operatingsystem) {
        this.operatingsystem = operatingsystem;
    }
    public String getMacaddress() {
        return macaddress;
    }
    public void setMacaddress(String macaddress) {
        this.macaddress = macaddress;
    }
    public Integer getSound() {
        return sound;
    }
    public void setSound(Integer sound) {
        this.sound = sound;
    }
    public Integer getWallpaper() {
        return wallpaper;
    }
    public void setWallpaper(Integer wallpaper) {
        this.wallpaper = wallpaper;
    }
    public Integer getWindowsdrag() {
        return windowsdrag;
    }
    public void setWindowsdrag(Integer windowsdrag) {
        this.windowsdrag = windowsdrag;
    }
    public Integer getMenuanimation() {
        return menuanimation;
    }
    public void setMenuanimation(Integer menuanimation) {
        this.menuanimation = menuanimation;
    }
    public Integer getThemes() {
        return themes;
    }
    public void setThemes(Integer themes) {
        this.themes = themes;
    }
    public Integer getHighqualityfonts() {
        return highqualityfonts;
    }
    public void setHighqualityfonts(Integer highqualityfonts) {
        this.highqualityfonts = highqualityfonts;
    }
    public Integer getAcceptcertificates() {
        return acceptcertificates;
    }
    public void setAcceptcertificates(Integer acceptcertificates) {
        this.acceptcertificates = acceptcertificates;
    }
    public Integer getPort() {
        return port;
    }
    public void setPort(Integer port) {
        this.port = port;
    }
    /**
     * Type code 1. The port is read as a string and falls back to "0" when null; new Integer on
     * that string throws NumberFormatException for non-numeric text such as "80a". Console, nla
     * and keyboard layout are copied as they are, with no null replacement.
     */
    public static ConnectionUnion ConnectionUnionFromRdpConnection(RdpConnection connection) {
        ConnectionUnion con = new ConnectionUnion();
        con.setType(1);
        con.setName((connection.getName() != null) ?connection.getName() : "");
        con.setHost((connection.getAddress() != null) ?connection.getAddress() : "");
        con.setConsole(connection.getConsole());
        con.setDomain((connection.getDomain() != null) ?connection.getDomain() : "");
        con.setKeyboardlayout(connection.getKbLayout());
        con.setMacaddress((connection.getMACAddress() != null) ?connection.getMACAddress() : "");
        con.setNla(connection.getNla());
        con.setPassword((connection.getPassword() != null) ?connection.getPassword() : "");
        con.setPort(new Integer((connection.getPort() != null) ?connection.getPort() : "0" ));
        con.setResolution(new Integer(connection.getResolution()));
        con.setTsgw((connection.getTsgw_address() != null) ?connection.getTsgw_address() : "");
        con.setUsername((connection.getUser() != null) ?connection.getUser() : "");
        return con;
    }

    /**
     * Type code 2. Only name, host, MAC address, password, port, username and operating system are
     * copied; RDP-only fields such as domain and console stay null.
     */
    public static ConnectionUnion ConnectionUnionFromVncConnection(VncConnection connection) {
        ConnectionUnion con = new ConnectionUnion();
        con.setType(2);
        con.setName((connection.getName() != null) ? connection.getName() : "");
        con.setHost((connection.getHost() != null) ? connection.getHost() : "");
        con.setMacaddress((connection.getMACAddress() != null) ? connection.getMACAddress() : "");
        con.setPassword((connection.getPassword() != null) ? connection.getPassword() : "");
        con.setPort(new Integer((connection.getPort() != null)? connection.getPort() : "0"));
        con.setUsername((connection.getUsername() != null) ? connection.getUsername() : "");
        con.setOperatingsystem(connection.getOs());
        return con;
    }

    /**
     * Type code 0. The View-specific password, port and user getters fill the shared password,
     * port and username fields, so those fields hold different credentials depending on type.
     */
    public static ConnectionUnion ConnectionUnionFromViewConnection(ViewConnection connection) {
        ConnectionUnion con = new ConnectionUnion();
        con.setType(0);
        con.setName((connection.getName() != null) ? connection.getName() : "");
        con.setHost((connection.getAddress() != null) ? connection.getAddress() : "");
        con.setConsole(connection.getConsole());
        con.setVmwaredomain((connection.getViewdomain() != null) ? connection.getViewdomain() : "");
        con.setVmwaredesktop((connection.getViewdesktop() != null) ? connection.getViewdesktop() : "");
        con.setKeyboardlayout(connection.getKbLayout());
        con.setPassword((connection.getViewpassword() != null) ? connection.getViewpassword() : "");
        con.setPort(new Integer((connection.getViewport() != null) ? connection.getViewport() : "0" ));
        con.setResolution(new Integer(connection.getResolution()));
        con.setUsername((connection.getViewuser() != null) ?connection.getViewuser() : "");
        return con;
    }
   

    /**
     * Builds a new object on each call. The keys are fixed output names, all lower case except
     * sslOn, so renaming one changes the output format.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("host", host);
        o.put("name", name);
        o.put("ownerid", ownerId);
        o.put("type", type);
        o.put("username", username);
        o.put("password", password);
        o.put("vmwaredomain", vmwaredomain);
        o.put("vmwaredesktop", vmwaredesktop);
        o.put("sslOn", sslOn);
        o.put("domain", domain);
        o.put("nla", nla);
        o.put("tsgw", tsgw);
        o.put("console", console);
        o.put("resolution", resolution);
        o.put("keyboardlayout", keyboardlayout);
        o.put("operatingsystem", operatingsystem);
        o.put("macaddress", macaddress);
        o.put("sound", sound);
        o.put("wallpaper", wallpaper);
        o.put("windowsdrag", windowsdrag);
        o.put("menuanimation", menuanimation);
        o.put("themes", themes);
        o.put("highqualityfonts", highqualityfonts);
        o.put("acceptcertificates", acceptcertificates);
        return o;
    }
}
