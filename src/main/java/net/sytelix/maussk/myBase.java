/*
 * Holds constants shared by the client classes: ports, timeouts, the default server address,
 * sizes, colors and the strings exchanged with the server as protocol lines. As interface fields,
 * all are implicitly public, static and final, so code reads them as myBase.name.
 */
package net.sytelix.maussk;

public interface myBase {

    int READ_REQUEST_CODE = 42;
    /**
     * Size of the buffer TCPClient4 allocates for each download; one download stores at most this
     * many bytes.
     */
    int max_screenbytes = 65536;

    int defSOCKETTIMEOUT_SE = 500;
    /**
     * Client socket timeout in milliseconds: the SSL read timeout in TCPClient3 and the connect
     * timeout in TCPClient4.
     */
    int defSOCKETTIMEOUT_CL = 500;
    int defTCPTIMEOUT_SE  = 3000;
    int defTCPTIMEOUT_CL  = 1000;
    int defLOGINLOOP      = 20000;
    int defGETINFOLOOP    = 2600;
    /**
     * Address TCPClient3 connects to until setIP is called; TCPClient4 starts with an empty
     * address instead.
     */
    String defServerIP    = "10.16.1.1";
    int defMDAPort        = 9731;
    int defSKPort         = 9731;
    int defVNCPort        = 4711;
    /**
     * Plain-socket port for both TCPClient3 and TCPClient4; same value as defSKPort.
     */
    int defMDPort         = 9731; // defMDAPort = 9731
    /**
     * Port TCPClient3 uses when SSL is on.
     */
    int defSSLPort        = 9732;
    int defUPLOADTIMEOUT  = 11000;
    int defSC_width       = 200;
    int defSC_height      = 150;
    int defButtonSize     = 186;
    String defColorModel  = "C64";
    
    /**
     * ARGB values with full alpha in the top byte.
     */
    int TIMEOUTCOLOR  = 0xFF994C00;
    int TIMEOUTCOLOR2 = 0xFFff0000;
    int TOOLBARCOLOR  = 0xFFD0D0D0;

    // MESSAGE VON CLIENT
    String msg_Nachricht = "NACH";
    /**
     * Four-letter codes sent to the server as single lines.
     */
    String msg_Befehl = "BEFE";
    String tag_Antwort = "ANTWORT";
    String msg_GETINFO = "GINF";
    String msg_RWOL = "RWOL";
    String msg_GETSCREEN = "GSCR";
    /**
     * Read over SSL by TCPClient3, this reply sets mSende and starts the upload.
     */
    String msg_STARTE = "STARTE";
    String msg_ENDE   = "ENDE";
    // nach Befehl:
    String msg_poweroff = "POFF";
    String msg_reboot   = "REBO";
    String msg_logout   = "LOUT";
    String msg_sperren  = "SPER";
    String msg_sperrenU = "SPEU";
    String msg_freigeben= "FREI";
    String msg_SUPC = "SUPC";
    String msg_POPC = "POPC";
    String msg_SLPC = "SLPC";
    String msg_LOPC = "LOPC";
    String msg_REPC = "REPC";
    String msg_SLPU = "SLPU";
    String msg_AUTH = "AUTH";
    String msg_DISC = "DISC";

    String msg_SRST = "SRST";
    String msg_GRST = "GRST";
    String msg_GLIN = "GLIN";
    String msg_GKEY = "GKEY";
    String msg_NAPC = "NAPC";
    String msg_EXPC = "EXPC";
    String msg_GTOK = "GTOK";
    String msg_AARA = "AARA";
    String msg_EARA = "EARA";
    String msg_EARC = "EARC";
    String msg_GGRP = "GGRP";
    String msg_LOGG = "LOGG";
    String msg_GVPP = "GVPP";
    String msg_GVTP = "GVTP";
    String msg_CDAT = "CDAT";
    String msg_GDAT = "GDAT";
    String msg_UDAT = "UDAT";
    String msg_GCLR = "GCLR";

    String msg_GROO = "GROO";
    String msg_UFON = "UFON";
    String msg_UFOF = "UFOF";
    String msg_WLON = "WLON";
    String msg_WLOF = "WLOF";
    String msg_IRON = "IRON";
    String msg_IROF = "IROF";
    String msg_INON = "INON";
    String msg_INOF = "INOF";
    String msg_DRON = "DRON";
    String msg_DROF = "DROF";

    String msg_GMDP = "GMDP";
    String msg_GDRU = "GDRU";
    String msg_GDST = "GDST";
    String msg_GIPS = "GIPS";
    String status_GLIN2 = "GLIN2";
    String status_GetPCStart = "GetPC-Start";
    String status_einsammelnStart = "Einsammeln-Start";
    String status_GetZweitraum = "GetZweitraum";
    String status_GetLoginStart = "GetLogin-Start";
    String status_Start = "Start";
    String status_Upload = "Upload";
    
    String status_Transfer = "Transfer";
    String status_Sende = "Sende";
    String status_empfange = "Empfange";
    String status_connected = "Connected";
    
    /**
     * Neither TCPClient3 nor TCPClient4 refers to any of these tag names.
     */
    String tag_Befehl = "BEFEHL";
    String tag_UserList = "USERLIST";
    String tag_DATEI = "DATEI";
    String tag_Dateiname = "DATEINAME";
    String tag_Text  = "TEXT";
    String tag_REG   = "REG";
    String tag_crypt = "CRYPT";
    String tag_Raum  = "RAUM";
    String tag_Raum2 = "RAUM2";
    String tag_Gesperrt = "GESPERRT";
    String tag_ID    = "ID";
    String tag_Benutzer = "BENUTZER";
    String tag_Pass  = "PASS";
    String tag_Token = "TOKEN";
    String tag_Tokentime = "TOKENTIME";
    String tag_Model = "MODEL";
    String tag_lmn7  = "LMN7";

}
