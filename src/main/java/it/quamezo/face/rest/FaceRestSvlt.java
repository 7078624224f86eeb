package it.quamezo.face.rest;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.Evento;
import it.quamezo.face.Selfie;
import it.quamezo.face.Users;
import it.quamezo.rest._AblRestAdapter;
import it.quamezo.util.Debug;
import it.quamezo.util.Timer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
@WebServlet(urlPatterns = {"/rest/*"})
public class FaceRestSvlt extends _AblRestAdapter {

    private static Debug debugHelper = new Debug();
    // Each method shown declares its own local debug, which shadows this constant inside that
    // method.
    private static final boolean debug = false;


    // Null until getCache first builds it; it lives per servlet instance, not per request.
    private Cache<String, Object> cache;
    private static final long serialVersionUID = -8266400675249237394L;

    // Reads id and id_user without keeping the parsed id_user value, so a parse exception there
    // reaches the catch and is reported as an HTML message. With checkBasicAuth overridden below
    // to return true, the rejection branch is not reached in this class.
    public void __templateChiamata(HttpServletRequest req, HttpServletResponse res) {
        getApFull(req);
        boolean debug = false;
        String parametroTest = getRequestParameter(req, "id");
        // Runs only when the local debug is set to true; it pretty-prints the posted JSON with an
        // indent of 4.
        if (debug) System.out.println(" parm id: " + parametroTest + " apiParms: " + getApiParms() + " json post: " + getApiJSONObject().toString(4));

        try {
            this.getRequestLongParameter(req, "id_user");

            boolean authOk = checkBasicAuth(req, res);

            if (!authOk) {
                sendHtmlMsgResponse(req, res, "testina di vitello, _elencofoto");
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendHtmlMsgResponse(req, res, "testina di vitello,_elencofoto eccezione: " + e.getMessage());
        }
    }

    // Supplies no DBAdapter for this servlet; the base class receives null from this hook.
    @Override
    protected DBAdapter getBean(HttpServletRequest req) {
        return null;
    }

    // Likewise returns null for the CRAdapter hook.
    @Override
    protected CRAdapter getBeanCR(HttpServletRequest req) {
        return null;
    }

    // Builds an ApplParmFull around an ApplParm for database "cc" on localhost and does not keep
    // the object, so its only effect is whatever those constructors do.
    public static void main(String[] args) {
        String hostname = "localhost";
        String db = "cc";
        new ApplParmFull(new ApplParm(14,
                "//" + hostname + ":1433;databaseName=" + db + ";user=sa;password=<password>",
                null,
                null,
                1,
                10,
                5 * 60));

    } 

  
    // Accepts every request without reading the Authorization header.
    @Override
    protected boolean checkBasicAuth(HttpServletRequest req, HttpServletResponse res) {
        return true;
    }

    @Override
    protected String getApiBaseUrl() {
        return "/fr/face/";
    }

    // When the header yields credentials, the first and second elements plus the caller's remote
    // address are passed to findLogonUtente. When it yields null, the caller gets a fresh Users
    // that no lookup has filled.
    @Override
    protected Users getUsersByBasicAuth(HttpServletRequest req, HttpServletResponse res) {
        String[] auth = this.getBasicAuthorizationHeaders(req, res);
        // verifica con Basic auth
        Users bean = new Users(getApFull());
        if (auth != null) bean.findLogonUtente(auth[0], auth[1], req.getRemoteAddr());
        return bean;
    }

    // Lazily creates a Guava cache that holds at most 100 entries, each dropped 100 minutes after
    // its last read or write.
    private Cache<String, Object> getCache() {
        if ( this.cache == null ) {
            this.cache = CacheBuilder.newBuilder()
                    .maximumSize( 100 )
                    .expireAfterAccess( 100, TimeUnit.MINUTES )
                    .build();
        }
        return cache;
    }


    // A client may post the same md5 repeatedly. The first call without an image gets a "send
    // image" reply, the call with image.content stores the file and starts processing, and later
    // calls report the progress through the status field.
    public void _scoringSelfie_POST(HttpServletRequest req, HttpServletResponse res) {
        boolean debug = false;
        Timer timer=null;
        // Started before any work so the duration logged at the end covers lookup, file writing
        // and reply building.
        timer = new Timer();
        timer.start();
        String result="";
        String json_data_path=null;



        try {

            JsonObject jo = getApiJsonObject();

            DBAdapter.printDebug(debug, "************ SCORING SELFIE POST CHIAMATA IN ARRIVO. *********************");
            System.out.println("json in arrivo");
            System.out.println(DBAdapter.gsonToString(jo));
            System.out.println("*--------------  FINE ---------------------------*");


            JsonObject joRes = new JsonObject();
            JsonArray jNoImageA = new JsonArray();// array md5 in caso di richiesta foto
            // A missing id_gara, sendNotifiche or md5 makes get() return null, and the chained
            // call then throws; the outer catch turns that into an error reply.
            long codeGara = jo.get("id_gara").getAsLong();
            boolean inviaNotifiche = jo.get("sendNotifiche").getAsBoolean();

            Evento evento = new Evento(getApFull());
            evento.findByCodeGara(codeGara);
            // An id of 0 after findByCodeGara means no event matched the code, and the method
            // stops before touching any selfie.
            if (evento.getId_evento() == 0) {
                DBAdapter.printDebug(debug, "Errore evento.getId_evento()==0. codeGara: " + codeGara);
                joRes.addProperty("success", false);
                joRes.addProperty("msg", "Codice gara non corrisponde a nessun evento!!!");
                sendJsonMsgResponse(req, res, joRes.toString());
                return;
            }
            DBAdapter.printDebug(debug, "trovato evento id_evento: " + evento.getId_evento() + " codgara: " + codeGara);
            String md5 = jo.get("md5").getAsString();
            String fileAlternativo;
            // originalPath is stored only if that file exists on this server; otherwise an empty
            // string is saved as the alternative file.
            if (jo.has("originalPath")) {
                fileAlternativo = jo.get("originalPath").getAsString();
                if (!new File(fileAlternativo).exists()) fileAlternativo = "";
            } else
                fileAlternativo = "";

            Selfie selfie = new Selfie(getApFull());
            DBAdapter.printDebug(debug,  " 1 SELFIE find by md5 " + md5 + " id_evento " + evento.getId_evento()+" .......");
            // The lookup is scoped to the event, so the same md5 under two events gives two
            // separate selfie rows.
            selfie.findByMd5Evento(md5, evento.getId_evento());
            // Starts as success so that an already existing selfie skips save() and still passes
            // the status check below.
            ResParm rp = new ResParm(true);
            if (selfie.getId_selfie() == 0) {// non esiste
                DBAdapter.printDebug(debug, "_scoringSelfie_POST 1 SELFIE NON TROVATO");
                selfie.setMd5(md5);
                selfie.setId_evento(evento.getId_evento());
                selfie.setFileAlternativo(fileAlternativo);
                rp = selfie.save();
            }
            DBAdapter.printDebug(debug, "_scoringSelfie_POST salvato selfie id " + selfie.getId_selfie());
            if (!rp.getStatus()) {
                // Logged with a literal true so the save error prints even when debug is off.
                DBAdapter.printDebug(true, "_scoringSelfie_POST ************* ERRORE SALVATAGGIO SELFIE***************: " + rp.getMsg());
                joRes.addProperty("success", false);
                joRes.addProperty("msg", "Errore salvataggio selfie!!!");
                sendJsonMsgResponse(req, res, joRes.toString());
                return;
            }


            if (!selfie.isSelfieImageExist()) {
                DBAdapter.printDebug(debug, "_scoringSelfie_POST 1 IMMAGINE NON ESISTE");
                if (jo.has("image")) {
                    // Expects image.content to be a Base64 string; invalid Base64 makes decode
                    // throw IllegalArgumentException, which reaches the outer catch.
                    String imageContent = jo.get("image").getAsJsonObject().get("content").getAsString();
                    DBAdapter.printDebug(debug, "_scoringSelfie_POST 1 attributo image trovato. scrivo "+ selfie.getFullFileNameSelfie());
                    byte[] decodedBytes = Base64.getDecoder().decode(imageContent);
                    String currentImage = selfie.getFullFileNameSelfie();
                    // scrivi bytes in file se non esiste
                    File file = new File(currentImage);
                    // An existing file at the target path is left untouched, even if its content
                    // differs from the posted bytes.
                    if (!file.exists()) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            fos.write(decodedBytes);
                        } catch (Exception e) {
                            // Write errors are printed and swallowed here; the later
                            // isSelfieImageExist check is what notices that no image was stored.
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                // close() can throw IOException, which is not caught locally and
                                // goes to the outer catch.
                                fos.close();
                            }
                        }
                    }
                } else {
                    // The reply carries noImg with just the md5 so the client knows which image to
                    // resend; success is false, but this is a request for data, not a failure.
                    DBAdapter.printDebug(debug, "_scoringSelfie_POST 1 RICHIEDO IMMAGINE");
                    JsonObject jMd5 = new JsonObject();
                    jMd5.addProperty("md5", md5);
                    jNoImageA.add(jMd5);
                    joRes.addProperty("success", false);
                    joRes.addProperty("msg", "Manda immagine selfie");
                    joRes.add("noImg", jMd5);
                }
            }
            DBAdapter.printDebug(debug,"_scoringSelfie_POST 1 RICONTROLLO SE C'e' L'IMMAGINE "+selfie.getRealSelfieImgPath());
            // Checks again because the block above may have just written the file.
            if (selfie.isSelfieImageExist()) {
                DBAdapter.printDebug(debug, "_scoringSelfie_POST 2 IMMAGINE  ESISTE" );
                // Status 99 means processing has finished: the reply includes the event-scoped
                // response and the status 99.
                if (selfie.getFlgStatus() == 99L) {
                    joRes.addProperty("success", true);
                    joRes.addProperty("msg", "Tutto Ok amico");
                    JsonObject response = selfie.getJsonResponseByEvento(evento.getId_evento());
                    joRes.add("response", response);
                    joRes.addProperty("status", selfie.getFlgStatus());
                    DBAdapter.printDebug(debug, "_scoringSelfie_POST STATUS_ELABORAZIONE_CONCLUSA.\n############### SU RESPONSE DOVREI AVERE LE FOTO ############## -->\n" + (DBAdapter.gsonToString(response)));
                } else if (selfie.getFlgStatus() == 1L) {
                    joRes.addProperty("success", true);
                    joRes.addProperty("msg", "In Elaborazione");
                    joRes.addProperty("status", selfie.getFlgStatus());
                    joRes.add("response", selfie.getJsonResponseByEvento(evento.getId_evento()));
                    DBAdapter.printDebug(debug, "_scoringSelfie_POST STATUS_IN_ELABORAZIONE:\n" + joRes.toString());
                } else {
                    DBAdapter.printDebug(debug, "_scoringSelfie_POST addCodaElaborazione.......");
                    joRes.addProperty("success", true);
                    joRes.addProperty("msg", "Avvio Elaborazione");
                    joRes.addProperty("status", 1L);
                    joRes.add("response", selfie.getJsonResponseByEvento(evento.getId_evento()));
                    // The response object was taken before queueing, so it reflects the state
                    // before this run starts; sendNotifiche decides whether notifications are
                    // sent.
                    Selfie.addCodaElaborazioneAsync(selfie, inviaNotifiche);
                }
            } else if (joRes.size() == 0) {
                joRes.addProperty("success", false);
                joRes.addProperty("msg", "ERRORE!!! impossibile salvare l'immagine selfie!!!!");
                DBAdapter.printDebug(debug, "_scoringSelfie_POST ERRORE!!! IMPOSSIBILE SALVARE IMMAGINE. NON CI DEVO MAI ARRIVARE. imgfull: "+selfie.getFullFileNameSelfie() +" real: "+selfie.getRealSelfieImgPath() );
            }

            // -1 marks that no count was taken, so the final log line shows -1 when neither labels
            // nor responses were counted.
            int numResponses=-1;

            // Inspects the reply only to log the size of response.labels; it does not change what
            // is sent.
            if (debug){
                if (joRes.has("response")) {
                    JsonObject response = joRes.getAsJsonObject("response");
                    if (response.has("labels") && response.get("labels").isJsonArray()) {
                        JsonArray labels = response.getAsJsonArray("labels");
                        DBAdapter.printDebug(debug, "************ _scoringSelfie_POST RISPOSTA AL CLIENT ===> Numero di elementi in labels: " + labels.size());
                        numResponses = labels.size();
                    } else {
                        DBAdapter.printDebug(debug, "************  _scoringSelfie_POST RISPOSTA AL CLIENT ===> La chiave 'labels' non e' presente o non e' un array.\n"+DBAdapter.gsonToString(joRes));
                    }
                } else {
                    DBAdapter.printDebug(debug, "************ _scoringSelfie_POST RISPOSTA AL CLIENT ===> La chiave 'response' non e' presente.\n"+ DBAdapter.gsonToString(joRes));
                }
            }
            timer.stop();
            // A top-level responses array, if present, overrides the count taken from labels.
            if (joRes.has("responses")) numResponses = joRes.get("responses").getAsJsonArray().size();
            DBAdapter.printDebug(debug,"************ _scoringSelfie_POST =================> Resp size: " + numResponses + " ms " + timer.getDurataMilliSec());
            sendJsonMsgResponse(req, res, joRes.toString());
              return;
        } catch (Exception e) {
            e.printStackTrace();

            JsonObject joRes = new JsonObject();
            // In this path success is the string "false", whereas the other replies use a JSON
            // boolean, so clients see a different value type.
            joRes.addProperty("success", "false");
            // result is never assigned in this method, so the message begins with the prefix
            // followed by an empty string and then the exception text.
            joRes.addProperty("msg", "Ritorno: "+result+"\nEccezione!! " + e.getMessage());
            DBAdapter.printDebug("************ _scoringSelfie_POST ECCEZIONE!!!! json_data_path: "+json_data_path+"\nRISPOSTA AL CLIENT *********************");
            System.out.println(DBAdapter.gsonToString(joRes));
            System.out.println("*--------------   FINE ---------------------------*");
            sendJsonMsgResponse(req, res, joRes.toString());
        }
        return;
    }

    // Differs from _scoringSelfie_POST in four ways: the local debug is on, so its logs always
    // print; the selfie is looked up by md5 alone; save's result is not checked; and the reply
    // carries no status field.
    @Deprecated //usare _scoringSelfie_POST
    public void _scoringSelfie_POSTOLD(HttpServletRequest req, HttpServletResponse res) {
        boolean debug = true;
        Timer timer=null;
        timer = new Timer();
        timer.start();
        String result="";
        String json_data_path=null;

        try {

            JsonObject jo = getApiJsonObject();

            DBAdapter.printDebug(debug, "************  *********************");
            DBAdapter.printDebug(debug, "json in arrivo");
            DBAdapter.printDebug(debug, DBAdapter.gsonToString(jo));
            DBAdapter.printDebug(debug, "*--------------  FINE ---------------------------*");


            JsonObject joRes = new JsonObject();
            JsonArray jNoImageA = new JsonArray();// array md5 in caso di richiesta foto
            long codeGara = jo.get("id_gara").getAsLong();

            Evento evento = new Evento(getApFull());
            evento.findByCodeGara(codeGara);
            if (evento.getId_evento() == 0) {
                joRes.addProperty("success", false);
                joRes.addProperty("msg", "Codice gara non corrisponde a nessun evento!!!");
                sendJsonMsgResponse(req, res, joRes.toString());
                return;
            }
            String md5 = jo.get("md5").getAsString();
            String fileAlternativo;
            if (jo.has("originalPath")) {
                fileAlternativo = jo.get("originalPath").getAsString();
                if (!new File(fileAlternativo).exists()) fileAlternativo = "";
            } else
                fileAlternativo = "";

            Selfie selfie = new Selfie(getApFull());
            DBAdapter.printDebug(debug,  " 1 SELFIE find by md5 " + md5);
            // Not scoped to the event, so a selfie first saved under another event is reused,
            // while the response below is still built for this request's event.
            selfie.findByMd5(md5);
            if (selfie.getId_selfie() == 0) {// non esiste
                DBAdapter.printDebug(debug, " 1 SELFIE NON TROVATO");
                selfie.setMd5(md5);
                selfie.setId_evento(evento.getId_evento());
                selfie.setFileAlternativo(fileAlternativo);
                // Its ResParm is discarded, so the flow continues to the image step even if the
                // save did not succeed.
                selfie.save();
            }

            if (!selfie.isSelfieImageExist()) {
                DBAdapter.printDebug(debug, "1 IMMAGINE NON ESISTE");
                if (jo.has("image")) {
                    String imageContent = jo.get("image").getAsJsonObject().get("content").getAsString();
                    DBAdapter.printDebug(debug, "1 attributo image trovato");
                    byte[] decodedBytes = Base64.getDecoder().decode(imageContent);
                    // Writes to getRealSelfieImgPath, whereas the newer method writes to
                    // getFullFileNameSelfie.
                    String currentImage = selfie.getRealSelfieImgPath();
                    // scrivi bytes in file se non esiste
                    File file = new File(currentImage);
                    if (!file.exists()) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            fos.write(decodedBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                } else {
                    DBAdapter.printDebug(debug, "1 RICHIEDO IMMAGINE");
                    JsonObject jMd5 = new JsonObject();
                    jMd5.addProperty("md5", md5);
                    jNoImageA.add(jMd5);
                    joRes.addProperty("success", false);
                    joRes.addProperty("msg", "Manda immagine selfie");
                    joRes.add("noImg", jMd5);
                }
            }
            DBAdapter.printDebug(debug,"1 RICONTROLLO SE C'è L'IMMAGINE");
            if (selfie.isSelfieImageExist()) {
                DBAdapter.printDebug(debug, "2 IMMAGINE  ESISTE" );
                if (selfie.getFlgStatus() == 99L) {
                    joRes.addProperty("success", true);
                    joRes.addProperty("msg", "Tutto Ok amico");
                    joRes.add("response", selfie.getJsonResponseByEvento(evento.getId_evento()));
                    DBAdapter.printDebug(debug, "STATUS_ELABORAZIONE_CONCLUSA:\n" + joRes.toString());
                } else if (selfie.getFlgStatus() == 1L) {
                    joRes.addProperty("success", true);
                    joRes.addProperty("msg", "In Elaborazione");
                    joRes.add("response", selfie.getJsonResponseByEvento(evento.getId_evento()));
                    DBAdapter.printDebug(debug, " STATUS_IN_ELABORAZIONE:\n" + joRes.toString());
                } else {
                    DBAdapter.printDebug(debug, " addCodaElaborazione.......");
                    joRes.addProperty("success", true);
                    joRes.addProperty("msg", "Avvio Elaborazione");
                    joRes.add("response", selfie.getJsonResponseByEvento(evento.getId_evento()));
                    // Uses the non-Async queue call and always passes false where the newer method
                    // passes the client's sendNotifiche.
                    Selfie.addCodaElaborazione(selfie, false);
                }
            } else if (joRes.size() == 0) {
                joRes.addProperty("success", false);
                joRes.addProperty("msg", "ERRORE!!! impossibile salvare l'immagine selfie!!!!");
                DBAdapter.printDebug(debug, "ERRORE!!! IMPOSSIBILE SALVARE IMMAGINE. NON CI DEVO MAI ARRIVARE");
            }

            DBAdapter.printDebug(debug, "************  RISPOSTA AL CLIENT *********************");
            DBAdapter.printDebug(debug, DBAdapter.gsonToString(joRes));


            timer.stop();
            int numResponses=-1;
            if (joRes.has("responses")) numResponses = joRes.get("responses").getAsJsonArray().size();

            // Prints unconditionally with a timestamp from DBAdapter.getNow, unlike the
            // debug-gated final log of the newer method.
            System.out.println(String.valueOf(DBAdapter.getNow()) + " .. Resp size: " + numResponses + " ms " + timer.getDurataMilliSec());

            sendJsonMsgResponse(req, res, joRes.toString());
              return;
        } catch (Exception e) {
            e.printStackTrace();

            JsonObject joRes = new JsonObject();
            joRes.addProperty("success", "false");
            joRes.addProperty("msg", "Ritorno: "+result+"\nEccezione!! " + e.getMessage());
            DBAdapter.printDebug("************  ECCEZIONE!!!! json_data_path: "+json_data_path+"\nRISPOSTA AL CLIENT *********************");
            System.out.println(DBAdapter.gsonToString(joRes));
            System.out.println("*--------------   FINE ---------------------------*");
            sendJsonMsgResponse(req, res, joRes.toString());
        }
    }

    // Returns null for the concrete API class hook.
    @Override
    protected Class<? extends _AblRestAdapter> getConcreteApiClass() {
        return null;
    }
}
