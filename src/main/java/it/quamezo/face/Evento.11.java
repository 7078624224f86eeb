package it.quamezo.face;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.face.dispatcher.EventoProcessingDispatcher;
import it.quamezo.face.pc.SaveScoreProcessor;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

public class Evento extends _FaceAdapter implements Serializable,AddImgInterface{

	private long codeGara;
	
	public long getCodeGara() {
		return codeGara;
	}
	public void setCodeGara(long codGara) {
		codeGara=codGara;
	}
	
	public void findByCodeGara(long l_codeGara) {
		String s_Sql_Find = "select A.* from EVENTO AS A";  
	    String s_Sql_Order = "";
		WcString wc=new WcString();
		// The id is concatenated into the WHERE clause. Only the first matching row is loaded.
		wc.addWc("A.codeGara="+l_codeGara);
		try{
			PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
	    	findFirstRecord(stmt);				
		} catch (SQLException e) {
			// On SQL failure the pooled connection is dropped and the object is left unfilled.
			removeCPConnection();
			handleDebug(e);
		} //try-catch
	}//findByCodeGara

	private double scoreThresoldSelfieSearch;
	
	public double getScoreThresoldSelfieSearch() {
		// Values outside (0, 0.99] fall back to 0.20. This includes 0, which is an unset field.
		if(scoreThresoldSelfieSearch<=0 || scoreThresoldSelfieSearch>0.99)
			return 0.20d;
		
		return scoreThresoldSelfieSearch;
	}
	public void setScoreThresoldSelfieSearch(double scoreThresoldSelfieSearch) {
		this.scoreThresoldSelfieSearch = scoreThresoldSelfieSearch;
	}


	public ResParm checkSaveScoreExecutor()
	{
		SaveScoreProcessor ssProcessor=SaveScoreProcessor.getInstance(this.getApFull());
		// A null processor means none was started. Stopping it when idle is a side effect of this
		// check.
		if(ssProcessor==null)
		{
			return new ResParm(true, "SaveScoreProcessor non attivo" );
		} else if(ssProcessor.isIdle())
		{
			ssProcessor.shutdown();
			return new ResParm(true, "SaveScoreProcessor: shutdown lanciato" );
		}else
		{
			return new ResParm(true, "SaveScoreProcessor: shutdown attivo. "+ ssProcessor.getDescProcess() );
		}
		
	}//
	
	
	public static ResParm inviaNotificaRemotaWww(ApplParmFull apFull, long l_id_gara)
	{
		ResParm rp=new ResParm();
		Properties p=new Properties();
		p.setProperty("cmd", "notificaApp");
		p.setProperty("id_gara",String.valueOf(l_id_gara));
		rp.setMsg("Invio comando manda notifica al www..\n");
		rp.append(_FaceAdapter.startRemoteCmdWWW(apFull, p));
	return rp;
	}
	
	private long flgTipoEvento;

	public long getFlgTipoEvento() {
		return flgTipoEvento;
	}
	public void setFlgTipoEvento(long flgTipoEvento) {
		this.flgTipoEvento = flgTipoEvento;
	}
	
	private long scoreSelfieNTarget;
	private long scoreSelfieTargetThresold;
	
	public long getScoreSelfieNTarget() {
		// A value of zero or less means unset, so the getter returns 20.
		if(scoreSelfieNTarget<=0)
			return 20L;
		return scoreSelfieNTarget;
	}
	public void setScoreSelfieNTarget(long scoreSelfieNTarget) {
		this.scoreSelfieNTarget = scoreSelfieNTarget;
	}
	
	public long getScoreSelfieTargetThresold() {
		// A value of zero or less means unset, so the getter returns 25.
		if(scoreSelfieTargetThresold<=0)
			return 25L;
		return scoreSelfieTargetThresold;
	}
	public void setScoreSelfieTargetThresold(long scoreSelfieTargetThresold) {
		this.scoreSelfieTargetThresold = scoreSelfieTargetThresold;
	}

	
	private double scoreThresoldSelfieSearch2;
	public double getScoreThresoldSelfieSearch2() {
		// Only values of zero or less fall back to 0.60. Unlike the first threshold, there is no
		// upper bound here.
		if(scoreThresoldSelfieSearch2<=0)
			return 0.60d;
		
		return scoreThresoldSelfieSearch2;
	}
	public void setScoreThresoldSelfieSearch2(double scoreThresoldSelfieSearch2) {
		this.scoreThresoldSelfieSearch2 = scoreThresoldSelfieSearch2;
	}
	
	private long currentFaceTarget2;
	
	private long currentPuntofoto2;
	
	private long currentTargetindex7;
	
	public long getCurrentPuntofoto2() {
		return currentPuntofoto2;
	}
	public void setCurrentPuntofoto2(long currentPuntofoto2) {
		this.currentPuntofoto2 = currentPuntofoto2;
	}//
	
	@Deprecated
	public long getCurrentFaceTarget2() {
		return currentFaceTarget2;
	}

	@Deprecated
	public void setCurrentFaceTarget2(long currentFaceTarget2) {
		this.currentFaceTarget2 = currentFaceTarget2;
	}

	@Deprecated
	public long getCurrentTargetindex7() {
		return currentTargetindex7;
	}

	@Deprecated
	public void setCurrentTargetindex7(long currentTargetindex7) {
		this.currentTargetindex7 = currentTargetindex7;
	}

	public ResParm updateCurrentTargetindex7(long L_currentTargetindex7)
	{
		// With an id of 0 the WHERE clause would match no real row, so the update is refused.
		if(this.getId_evento()==0)
			return new ResParm(false,"Evento con id a 0");
		
		ResParm rp=update("UPDATE EVENTO SET currentTargetindex7=" + L_currentTargetindex7 + " where id_evento=" + this.getId_evento());
		// The in-memory value changes only when the database update succeeded.
		if(rp.getStatus())
			setCurrentTargetindex7(L_currentTargetindex7);
		return rp;
	}//updateCurrentTargetindex7

/******************************************************************************************************
Rilanciare ricostruzione del Modello con Thread con possibilità STOP
******************************************************************************************************/
	public static boolean threadBuildModel=false;
	public static boolean threadIndicizzaConModello=false;
	public static boolean threadBuildModelSTOP=false;	
	public static boolean threadIndicizzaConModelloSTOP=false;	
	
	public final ResParm startBuildModel(Evento l_evento,int fase) {
		// The check and the later set of the static flag are not atomic, so two close calls can
		// both pass. The flag is shared by all Evento instances.
		if (!threadBuildModel) { 
	       new ThreadBuildModel(l_evento,fase);
	        return new ResParm(true,"Thread Build Model avviato");
	      }
	    return new ResParm(false,"ATTENZIONE!! Thread in esecuzione!!!");
	  } //
	
	public final ResParm startBuildIndicizzaConModello(Evento l_evento) {
		if (!threadIndicizzaConModello) { 
	       new ThreadIndicizzaConModello(l_evento);
	        return new ResParm(true,"Thread Indicizza Con Modello avviato");
	      }
	    return new ResParm(false,"ATTENZIONE!! Thread in esecuzione!!!");
	  } //
	
	/******************************************************************************************************
	Ferma Thread Build Model
	******************************************************************************************************/
	public final ResParm stopBuildModel() {
      if (!threadBuildModel) {
    	  return(new ResParm(false,"ATTENZIONE!! Thread NON in esecuzione!!!"));
      }else {
        // Stopping only raises a static flag that the running thread is expected to poll. The
        // thread is not interrupted here.
        threadBuildModelSTOP = true;
        return(new ResParm(true,"Stop Build Model inviato!!!"));
      }
    } // stopBuildModel
	
	public final ResParm stopIndicizzaConModello() {
      if (!threadIndicizzaConModello) {
    	  return(new ResParm(false,"ATTENZIONE!! Thread NON in esecuzione!!!"));
      }else {
        threadIndicizzaConModelloSTOP = true;
        return(new ResParm(true,"Stop Indicizza con modello inviato!!!"));
      }
    } // stopIndicizzaConModello
	
	private long selfieRangeExt;
	
	public long getSelfieRangeExt() {
		return selfieRangeExt;
	}
	public void setSelfieRangeExt(long selfieRangeExt) {
		this.selfieRangeExt = selfieRangeExt;
	}

	public static long stimaConfrontiMergeAggressivo(long numeroQueryRimanenti, double mediaMd5ToRemove) {
	    long n = numeroQueryRimanenti;
	    double m = mediaMd5ToRemove;

	    // calcolo di k (numero di iterazioni)
	    int k = (int)Math.floor(n / (m + 1.0));

	    // Arithmetic series over k rounds, each round removing m+1 queries. Example: n=10, m=1
	    // gives k=5 and (5/2)*(20-6*2)=20 comparisons. If m is -1 the divisor is zero, and the
	    // cast to int saturates.
	    double confronti = (k / 2.0) * (2L * n - (k + 1) * (m + 1.0));
	    return Math.round(confronti);
	}//stimaConfrontiMergeAggressivo
	
	private long flgProcessing;
	public long getFlgProcessing() {
		return flgProcessing;
	}
	public void setFlgProcessing(long flgProcessing) {
		this.flgProcessing = flgProcessing;
	}

	private Timestamp tsLastProcess;
	public Timestamp getTsLastProcess() {
		return tsLastProcess;
	}
	public void setTsLastProcess(Timestamp tsLastProcess) {
		this.tsLastProcess = tsLastProcess;
	}//
	
	private long flgProcessingDB;
	public long getFlgProcessingDB() {
		return flgProcessingDB;
	}
	public void setFlgProcessingDB(long flgProcessingDB) {
		this.flgProcessingDB = flgProcessingDB;
	}
	
	@Override
	protected void prepareSave(PreparedStatement ps) throws SQLException {
		//Se il flgProcessing letto dal DB era 0 e ora vale 1 aggiorno il timestamp LastProcess
		if(getFlgProcessingDB()==0 && getFlgProcessing()==1 )
			setTsLastProcess(DBAdapter.getNowTs());
		
		super.prepareSave(ps);
	}
	@Override
	protected void fillFields(ResultSet rst) {
		super.fillFields(rst);
		//Memorizzo il flgProcessing letto dal DB
		setFlgProcessingDB(getFlgProcessing());
	}//fillFields
	
	//Activator
	public ResParm startProcessing()
	{
		ResParm rp=new ResParm();
		if(this.getId_evento()>0)
		{
			
			//Start PROCESSOR
			try {
			EventoProcessingDispatcher d=new EventoProcessingDispatcher(this);
			d.startProcessingLoop();
			
			// The flag is written only after startProcessingLoop returns. If the dispatcher
			// throws, control goes to the catch block and this update is skipped.
			rp=update("UPDATE EVENTO SET flgProcessing=1 where id_evento=" + this.getId_evento());
				if(rp.getStatus())
				{
					rp.setMsg("ATTENZIONE! Attivato EventoProcessingDispatcher!! "+ rp.getMsg());
				}		
			} catch (Exception e) {
				rp.setMsg("ATTENZIONE! " +e.getMessage()+ " " + rp.getMsg());
			} //
			
			// This runs even after a successful or failed update above, so flgProcessing=1 is
			// written up to twice. The outcome of this second write is appended to rp whatever
			// happened in the try block.
			rp.append(update("UPDATE EVENTO SET flgProcessing=1 where id_evento=" + this.getId_evento()));
		}
	return(rp);
	}//startProcessing
	
	//Activator
	public ResParm stopProcessing()
	{
		ResParm rp=new ResParm();
		if(this.getId_evento()>0)
		{
			
			//Stop PROCESSOR
			try {
				// The dispatcher is shut down before flgProcessing is cleared in the database.
				EventoProcessingDispatcher.shutdown(this);
				rp=update("UPDATE EVENTO SET flgProcessing=0 where id_evento=" + this.getId_evento());
					if(rp.getStatus())
					{
						rp.setMsg("ATTENZIONE! SHUTDOWN GaraProcessingDispatcher!! "+ rp.getMsg());
					}		
				} catch (Exception e) {
					rp.setMsg("ATTENZIONE! " +e.getMessage()+ " " + rp.getMsg());
				}

			
			// As in startProcessing, the flag is reset once more after the try block, so 0 is
			// written even when shutdown threw.
			rp.append(update("UPDATE EVENTO SET flgProcessing=0 where id_evento=" + this.getId_evento()));
		}
		return(rp);
	}//stopProcessing

}//EVENTO
