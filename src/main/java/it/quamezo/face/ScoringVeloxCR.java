/*
 * Holds search criteria matching the SCORING_VELOX columns that ScoringVelox reads and queries:
 * CUDA core count, threads per core, callable query count, the maximum speed and its timestamp. It
 * has only plain getters and setters, with no derived values and no lookups of linked records.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import java.sql.Timestamp;

public class ScoringVeloxCR extends CRAdapter {

	private static final long serialVersionUID = 7825622112961344466L;
	
	// campi
	private long id_scoringVelox;
	/**
	 * Numeric criteria default to 0 and tsMax to null; nothing here marks a value as unset, unlike
	 * the -1 flags in FotoFaceCR.
	 */
	private long numCoreCuda;
	private long numThreadXCuda;
	private long numQueryCallable;
	private double maxVelox;
	private Timestamp tsMax;

	public ScoringVeloxCR(ApplParmFull newApplParmFull) {
	
		super(newApplParmFull);
	}

	public ScoringVeloxCR() {
		super();
	}

	public void setId_scoringVelox(long newId_scoringVelox) {
	
	    id_scoringVelox = newId_scoringVelox;
	}
	
	public void setNumCoreCuda(long newNumCoreCuda) {
	
	    numCoreCuda = newNumCoreCuda;
	}
	
	public void setNumThreadXCuda(long newNumThreadXCuda) {
	
	    numThreadXCuda = newNumThreadXCuda;
	}
	
	public void setNumQueryCallable(long newNumQueryCallable) {
	
	    numQueryCallable = newNumQueryCallable;
	}
	
	public void setMaxVelox(double newMaxVelox) {
	
	    maxVelox = newMaxVelox;
	}
	
	public void setTsMax(Timestamp newTsMax) {
	
	    tsMax = newTsMax;
	}

	public long getId_scoringVelox() {
	
	    return id_scoringVelox;
	}

	public long getNumCoreCuda() {
	
	    return numCoreCuda;
	}

	public long getNumThreadXCuda() {
	
	    return numThreadXCuda;
	}

	public long getNumQueryCallable() {
	
	    return numQueryCallable;
	}

	public double getMaxVelox() {
	
	    return maxVelox;
	}

	public Timestamp getTsMax() {
	
	    return tsMax;
	}

}
