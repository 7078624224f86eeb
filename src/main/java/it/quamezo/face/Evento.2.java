package it.quamezo.face;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.scoring.SmartFaceScoringQueue;
import it.quamezo.log.Log;
import it.quamezo.util.SimpleDateFormat;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;

public class Evento
    extends _FaceAdapter
    implements Serializable,
    AddImgInterface {

  public static boolean threadCreaPuntiFoto = false;
  /**
   * Background thread that builds photo points from the event's directory tree. The static flag
   * allows only one such thread at a time: the constructor starts the thread only when none is
   * active, so a second construction leaves an idle, unstarted object.
   */
  class ThreadCreaPuntiFoto
      extends Thread {
    private boolean indicizza = false;
    private Evento evento;
    private long id_users;
    public ThreadCreaPuntiFoto(Evento evento, boolean indicizza, long id_users) {
      // The flag is set before start so that a second request made while this one runs is refused.
      if (!isThreadCreaPuntiFotoAttivo()) {
        threadCreaPuntiFoto = true;
        this.evento = evento;
        this.indicizza = indicizza;
        this.id_users = id_users;
        start();
      }
    }

    private String TAG_THREAD_MSG="CREA PUNTI FOTO";
    public void run() {
      boolean debug = false;
      java.sql.Timestamp start = new java.sql.Timestamp(java.util.Calendar.
          getInstance().getTimeInMillis());
      DBAdapter.printDebug(debug, "##############\nCREA PUNTI FOTO\nSTART: " +
                           start.toString());
      ResParm rp = new ResParm(true);
      StringBuffer str = new StringBuffer();
      StringBuilder sb = new StringBuilder();
      int i = 0, se1 = 10, se2 = 100;
       evento.getApFull();
       StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      String dirBase = evento.getPathBaseFoto() + evento.getPathEvento();
      if (new File(dirBase).exists()) {
        File dir2 = new File(dirBase);

        try {
          processaDirectoryRicorsivamente(dir2, dirBase, evento, indicizza,
              id_users);
          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Creazione punto foto evento " + evento.getDescrizione() + " ok!");
        }
        catch (Exception e) {
          handleDebug(e);
        }
      }
      Timestamp stop = new java.sql.Timestamp(java.util.Calendar.getInstance().
                                      getTimeInMillis());
      DBAdapter.printDebug(debug, "STOP: " + start.toString());
      SimpleDateFormat dfMS = new SimpleDateFormat("HH:mm:ss ");
      DBAdapter.printDebug(debug, "DURATA: " + dfMS.format(new java.sql.Time(stop.getTime() - start.getTime()-3600000))
                           + "Risultato import:\n" + rp.getMsg() +
                           "\n\nIMPORT CREA PUNTI FOTO concluso\n****************");
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      try {
        // The final status message stays visible for eight seconds before it is removed and the
        // flag is cleared, so the next run cannot begin before then.
        this.sleep(8000);
      }
      catch (Exception e) {}
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      // Clearing the flag last lets a new thread start only after the status message is gone; an
      // exception thrown before this point would leave the flag set.
      threadCreaPuntiFoto = false;

    }
    /**
     * Single-level variant: only the direct subdirectories of the event directory become photo
     * points, with no recursion.
     */
    public void runUnLivello() {
      boolean debug = false;
      java.sql.Timestamp start = new java.sql.Timestamp(java.util.Calendar.
          getInstance().getTimeInMillis());
      DBAdapter.printDebug(debug, "##############\nCREA PUNTI FOTO 1 lvl\nSTART: " +
                           start.toString());
      ResParm rp = new ResParm(true);
      java.io.File dir;
      StringBuffer str = new StringBuffer();
      StringBuilder sb = new StringBuilder();
      int i = 0, se1 = 10, se2 = 100;
      ApplParmFull ap = evento.getApFull();
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      String dirBase = evento.getPathBaseFoto() + evento.getPathEvento();
      if (new File(dirBase).exists()) {
        dir = new java.io.File(dirBase);
        java.io.File[] puntiFotos = dir.listFiles();
        File thePuntoFotoDir = null;
        try {
          // listFiles can return null on an I/O error; that case ends in the catch below without
          // creating points.
          for (int j=0;j<puntiFotos.length;j++) {
            thePuntoFotoDir = puntiFotos[j];
            String theDir = thePuntoFotoDir.getAbsolutePath();
            if (new File(theDir).isDirectory()) {
              String path = theDir.substring(dirBase.length());
              PuntoFoto pf = new PuntoFoto(ap);
              pf.findByEventoPath(evento.getId_evento(), path);
              if (pf.getDBState() == 0) {
                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                         "Creazione punto foto " + path);

                pf.setId_evento(evento.getId_evento());
                pf.setPathRelativoFoto(path);
                pf.setDescrizione(path.replace("/", ""));
                rp = pf.save();
                if (rp.getStatus()) {
                  if (indicizza) {
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                             "Indicizzazione punto foto " +
                                             path + "....");
                    pf.indexFoto(this.id_users, TAG_THREAD_MSG);
                  }
                }
              }
            }
          }
          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Creazione punto foto evento " + evento.getDescrizione() + " ok!");
        }
        catch (Exception e) {
          handleDebug(e);
        }
      }
      Timestamp stop = new java.sql.Timestamp(java.util.Calendar.getInstance().
                                      getTimeInMillis());
      DBAdapter.printDebug(debug, "STOP: " + start.toString());
      SimpleDateFormat dfMS = new SimpleDateFormat("HH:mm:ss ");
      DBAdapter.printDebug(debug, "DURATA: " + dfMS.format(new java.sql.Time(stop.getTime() - start.getTime()-3600000))
                           + "Risultato import:\n" + rp.getMsg() +
                           "\n\nIMPORT CREA PUNTI FOTO concluso\n****************");
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      try {
        this.sleep(8000);
      }
      catch (Exception e) {}
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      threadCreaPuntiFoto = false;

    }
    /**
     * Walks the event directory tree and creates photo points only at leaves, or at the first
     * nested level for event type 1.
     */
    private void processaDirectoryRicorsivamente(File directory,
                                                 String dirBase,
                                                 Evento evento,
                                                 boolean indicizza,
                                                 long id_users) {
      if (directory == null || !directory.exists() || !directory.isDirectory()) {
        return;
      }

      File[] files = directory.listFiles();
      // listFiles returns null when the directory cannot be read; an unreadable or empty directory
      // is treated like a leaf and still becomes a photo point.
      if (files == null || files.length == 0) {
        // Nessun file nella cartella, creo il punto foto
        creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento,
                                          indicizza, id_users);
        return;
      }

      // Verifica se ci sono sottodirectory
      boolean haSubDir = false;
      for (File file : files) {
        if (file.isDirectory()) {
          haSubDir = true;
          break;
        }
      }

      // Only directories with no subdirectories become photo points, so loose files beside
      // subdirectories do not create a point of their own.
      if (!haSubDir) {
        // Cartella "foglia" senza sottocartelle, creo la fotogallery foglia
        creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento,
                                          indicizza, id_users);
      }
      else {
        for (File file : files) {
          if (file.isDirectory()) {
            // For event type 1, any directory below the base that contains subdirectories becomes
            // a photo point itself, and the loop stops so its subdirectories are not visited; the
            // base directory is never made a point this way because its absolute path is no longer
            // than dirBase.
            if (evento.getFlgTipoEvento() == 1L && directory.getAbsolutePath().
                length() > dirBase.length()) {
              // Evento di tipo 1: la sottocartella stessa diventa punto foto
              creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento,
                                                indicizza, id_users);
              break;
            }
            processaDirectoryRicorsivamente(file, dirBase, evento, indicizza,
                                            id_users);
          }
        }
      }
    }
    /**
     * Creates the photo point for one directory if none exists yet for the event and relative
     * path, then optionally indexes its photos.
     */
    private void creazioneEIndicizzazionePuntoFoto(File directory,
        String dirBase, Evento evento, boolean indicizza, long id_users) {
      String theDir = directory.getAbsolutePath();
      // The stored path is the part after dirBase. For example, with dirBase "/foto/ev1" and
      // directory "/foto/ev1/a/b", path is "/a/b" and the description is "ab".
      String path = theDir.substring(dirBase.length());
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                               "Creazione punto foto " + path);
      PuntoFoto pf = new PuntoFoto(getApFull());
      pf.findByEventoPath(evento.getId_evento(), path);
      ResParm rp = new ResParm(true);
      // A point already found for this event and path is reused rather than saved again; with
      // indicizza set it is indexed again, since rp stays true.
      if (pf.getDBState() == 0) {
        pf.setId_evento(evento.getId_evento());
        pf.setPathRelativoFoto(path);
        pf.setDescrizione(path.replace("/", ""));
        rp = pf.save();
      }
      // Indexing runs only when the save succeeded or no save was needed.
      if (rp.getStatus() && indicizza) {
        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                     "Indicizzazione punto foto " +
                                     path + "....");
        // Indicizza le foto del punto foto foglia
        pf.indexFoto(id_users, TAG_THREAD_MSG);
      }
    }
  }

  /**
   * Thread that indexes the photos of every photo point already stored for the event, one point
   * after another; it is guarded by its own static flag, independent of the creation thread.
   */
  class ThreadIndicizzaPuntiFoto
      extends Thread {
    private Evento evento;
    private long id_users;

    public ThreadIndicizzaPuntiFoto(Evento evento, long id_users) {
      if (!isThreadIndicizzaPuntiFotoAttivo()) {
        threadIndicizzaPuntiFoto = true;
        this.evento = evento;
        this.id_users = id_users;
        start();
      }
    }

    public void run() {
      boolean debug = false;
      String TAG_THREAD_MSG = "INDICIZZA EVENTO";
      Timer timer = new Timer();
      timer.start();
      System.out.println(
          "##############\nINDICIZZA EVENTO\nSTART: " +
          timer.getTStart());
      ResParm rp = new ResParm(true);
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                               "..... in esecuzione ....");
      // Zero arguments request the event's photo points without paging limits as used elsewhere in
      // this class.
      Vectumerator<PuntoFoto> vec = evento.getPuntiFoto(0,0);
      PuntoFoto rowPf;
      while (vec.hasMoreElements()) {
        rowPf = vec.nextElement();
        DBAdapter.println(rowPf.getDescrizione());
        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                 "Indicizzazione punto foto " +
                                 rowPf.getDescrizioneCompleta() + "....");

        rowPf.indexFoto(this.id_users, TAG_THREAD_MSG);
      }
      timer.stop();
      System.out.println("DURATA: " + timer.getDurataHourMin()
                         + "Risultato import:\n" + rp.getMsg() +
                         "\n\nINDICIZZAZIONE PUNTI EVENTO concluso\n****************");
      try {
        this.sleep(8000);
      }
      catch (Exception e) {}
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      threadIndicizzaPuntiFoto = false;
      // The end of indexing is also written to the application log, with the total duration.
      Log.addAltro(getApFull(), "127.0.0.1", 1,
          " INDICIZZA EVENTO: FINE!!! \n" + timer.getDurata() +
          "\nRisultato: " + rp.getMsg());

    }

  }
  public static boolean threadIndicizzaPuntiFoto = false;



  public static boolean threadEventoScoring = false;
  public static boolean threadEventoScoringSTOP = false;

  /**
   * Thread that runs one scoring phase, or phases 1 to 3 in order when fase is FASE_ALL; phases 5,
   * 6 and 7 run only when asked for explicitly.
   */
  class ThreadEventoScoring
      extends Thread {
    private Evento evento;
    private int fase;
    private final static int FASE_ALL = 0;
    private final static int FASE_SCORING_FACE_PF_1 = 1;
    private final static int FASE_SCORING_TARGET_PF_2 = 2;
    private final static int FASE_SCORING_FACE_SENZA_SCORING_3 = 3;
    private final static int FASE_SCORING_GLOBALE_5 = 5;
    private final static int FASE_SCORING_PF_N_FOTO_6 = 6;
    private final static int FASE_SCORING_GLOBALE_7 = 7;

    /**
     * Fields are set before the active check, but the thread starts only when no scoring thread is
     * running; the scoring queue is re-enabled and the stop request cleared first, so an earlier
     * stop does not cancel this run.
     */
    public ThreadEventoScoring(Evento evento, int fase) {
      this.evento = evento;
      this.fase = fase;
      if (!isthreadEventoScoring()) {
        threadEventoScoring = true;
        threadEventoScoringSTOP = false;
        SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.
            getInstance(evento.getApFull());
        smartFaceScoringQueue.setStopScoring(false);
        start();
      }
    }
    public void run() {
      boolean debug = false;
      ResParm rp = new ResParm(true);
      // The tag includes phase and event id, so each status message belongs to one run.
      String TAG_THREAD_MSG = "EVENTO SCORING F." + fase+" Ev.: "+evento.getId_evento();
      Timer timer = new Timer();
      timer.start();

      // Fase 1 interna
      if (fase == FASE_SCORING_FACE_PF_1||fase==FASE_ALL) {
        // Fase 1: Scoring PER OGNI PUNTO FOTO
        rp = fase1ScoringPuntifoto(TAG_THREAD_MSG);
      }
      // Fase 2 interna
      if (fase == FASE_SCORING_TARGET_PF_2||fase==FASE_ALL) {
        // Fase 2: scoring target su target
        rp.append(fase2RaggruppaScoringTarget(TAG_THREAD_MSG));

      }
      // Fase 3 interna
      if (fase==FASE_SCORING_FACE_SENZA_SCORING_3||fase==FASE_ALL){
        // Fase 3: Score Faces senza scoring per evento
        rp.append(fase3ScoringFaceSenzaScoringPerEvento(TAG_THREAD_MSG));
      }
      if (fase == FASE_SCORING_GLOBALE_5) {
         // Fase 5: scoring diretto sulle foto face
         rp.append(fase5ScoringDirettoSuFotoFace(TAG_THREAD_MSG));
      }
      else if (fase == FASE_SCORING_GLOBALE_7) {
          rp.append(fase7ScoringTargetSuTargetMergeAggressivo(TAG_THREAD_MSG));
      }
      else if (fase == FASE_SCORING_PF_N_FOTO_6) {
        rp.append(fase6ScoringDirettoSuFotoFaceNfoto(TAG_THREAD_MSG));
      }
      else if (fase == FASE_SCORING_PF_N_FOTO_6) {
         rp.append(fase6ScoringDirettoSuFotoFaceNfoto(TAG_THREAD_MSG));
     }

      timer.stop();
      DBAdapter.printDebug(debug, TAG_THREAD_MSG +
                           " *******DURATA TOTALE********: " +
                           timer.getDurataHourMin());
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
          "Concluso: DURATA TOTALE: " + timer.getDurataHourMin() +
          "\nRisultato: " + rp.getMsg());
      try {
        sleep(4000);
      }
      catch (Exception e) {}
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      // Both flags are reset and the queue re-enabled after the status message has been shown for
      // four seconds.
      threadEventoScoring = false;
      threadEventoScoringSTOP = false;

      // Riattivo la coda di scoring

      SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.
          getInstance(evento.getApFull());
      smartFaceScoringQueue.setStopScoring(false);

    }

  }

  public static boolean threadGaraFace = false;

  /**
   * Thread that detects faces in every photo of each photo point of the event, guarded by its own
   * static flag.
   */
  class ThreadIndexFaceFotoOld
        extends Thread {
      private Evento evento;

      public ThreadIndexFaceFotoOld(Evento l_evento) {
        evento = l_evento;
        if (!isThreadGaraFace()) {
          threadGaraFace = true;
          start();
        }
      }
      public void run() {
        boolean debug = false;

        String TAG_THREAD_MSG = "INDEX FACE GARA";
        Timer timer = new Timer();
        timer.start();
        ResParm rp = new ResParm(true);
        StringBuffer err = new StringBuffer();
        StringBuilder sb = new StringBuilder();
        int i = 0;

        // An id of 0 means the event bean was not loaded; nothing is indexed and only the error is
        // reported.
        if (evento.getId_evento() == 0) {
          rp.setMsg("Indicizzazione foto: Bean evento non caricato");
          rp.setStatus(false);
          handleDebug("Indicizzazione foto: Bean evento non caricato",
                      2);
        }
        else {
          try { // Raggruppo per punto foto
            Vectumerator<PuntoFoto> vecPf = new PuntoFoto(getApFull()).
                findPuntiFotoByEventoTipoIdx(evento.getId_evento(),
                                             0L, 0, 0);
            while (vecPf.hasMoreElements()) {
              PuntoFoto puntoFoto = vecPf.nextElement();
              StatusMsg.updateMsgByTag(getApFull(), "INDEX FACE GARA",
                  "...index FACE foto " + puntoFoto.getDescrizioneCompleta() +
                  " ...");
              if (debug) {
                System.out.println(
                    "INDEX FACE GARAAttenzione! Thread INDEX FACE FOTO (faccina) punto foto " +
                    puntoFoto.getDescrizioneCompleta() + " in esecuzione!!! ");
              }
              int totFoto = 0;
              StringBuffer errMsg = new StringBuffer();
              String dirFoto = puntoFoto.getParm("PATHFOTO_FACE").getTesto()+
                               puntoFoto.getPathRelativoFoto();

              Foto foto = new Foto(getApFull());
              Vectumerator<Foto> vec = foto.findByPuntofoto(puntoFoto.getId_puntoFoto());
              sb = new StringBuilder();
              Foto row = new Foto();
              i = 0;
              try {
                while (vec.hasMoreElements()) {
                  row = vec.nextElement();
                  i++;
                  // The second argument enables number detection only when the event's flag equals
                  // 1.
                  rp = Foto.loadFacesByFaceRecognition(row,
                      evento.getFlgDetectNumbers() == 1, false);
                  // A failed photo is recorded and the loop goes on with the next one.
                  if (!rp.getStatus()) { // scrivo l'errore
                    errMsg.append(rp.getErrMsg() + " " + row.getFileName() +
                                  "\n");

                  }
                  StatusMsg.updateMsgByTag(getApFull(), "INDEX FACE GARA",
                      "...index face foto - " + row.getFileName() + " - " +
                      puntoFoto.getDescrizioneCompleta() + " - " + (i + 1) +
                      " su " + vec.getTotNumberOfRecords() + " eta: " +
                      timer.getEta(vec.getTotNumberOfRecords(), i + 1));
                }
              }
              catch (Exception e) {
                handleDebug(e);
                errMsg.append("\nIndicizzazione fallita sul file " +
                              row.getFileName() + "<br>" + e.getMessage());
              }
              rp.setMsg("Indicizzazione punto foto completata.<br>" +
                        "Numero foto indicizzate:" + i +
                        "<br> - Errori rilevati: " + errMsg.toString());

              // The status stays true even with errors, because the faces that were found have
              // already been indexed.
              rp.setStatus(true); // comunque i faces sono stati indicizzati
            }
          }
          catch (Exception e) {
            err.append("ERRORE!! " + e.getMessage());
            err.append("\n");
          }
        }
        timer.stop();
        System.out.println("INDEX FACE GARA DURATA: " + timer.getDurata()
                           + " " + rp.getMsg());
        StatusMsg.updateMsgByTag(getApFull(), "INDEX FACE GARA",
            "Index face foto concluso: DURATA: " + timer.getDurata() +
            "\nRisultato: " + rp.getMsg());
        try {
          // The final message stays visible for ten seconds before the flag is cleared.
          sleep(10000);
        }
        catch (Exception e) {}
        StatusMsg.deleteMsgByTag(getApFull(), "INDEX FACE GARA");
        threadGaraFace = false;

      }

  }


}
