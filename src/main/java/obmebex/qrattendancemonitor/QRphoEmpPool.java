/*
 * Keeps a QRphoDBHelper from its private constructor; createInstance returns null and
 * qrphoGetEmpPool has an empty body.
 */
package obmebex.qrattendancemonitor;

public class QRphoEmpPool {

    private QRphoDBHelper source;

    private QRphoEmpPool(QRphoDBHelper db){
        this.source = db;
    }

    public void qrphoGetEmpPool(){

    }

    public static QRphoEmpPool createInstance(QRphoDBHelper db){

        return null;
    }

}
