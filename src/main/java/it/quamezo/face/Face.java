package it.quamezo.face;

import it.quamezo.util.DoubleOperator;

import java.math.RoundingMode;

/**
 * Holds the landmark points of one detected face, grouped by region: bounding box, upper, middle
 * and lower part. It also holds a scale factor derived from the EA_L–EA_R distance.
 */
public class Face {

	/**
	 * Landmark names kept as string constants. This class only declares them; it never reads them.
	 */
	public static final String RIGHT_CHEEK_CENTER = "RIGHT_CHEEK_CENTER";
	public static final String LEFT_CHEEK_CENTER = "LEFT_CHEEK_CENTER";
	public static final String CHIN_RIGHT_GONION = "CHIN_RIGHT_GONION";
	public static final String CHIN_LEFT_GONION = "CHIN_LEFT_GONION";
	public static final String CHIN_GNATHION = "CHIN_GNATHION";
	public static final String FOREHEAD_GLABELLA = "FOREHEAD_GLABELLA";
	public static final String RIGHT_EAR_TRAGION = "RIGHT_EAR_TRAGION";
	public static final String LEFT_EAR_TRAGION = "LEFT_EAR_TRAGION";
	public static final String RIGHT_EYEBROW_UPPER_MIDPOINT = "RIGHT_EYEBROW_UPPER_MIDPOINT";
	public static final String LEFT_EYEBROW_UPPER_MIDPOINT = "LEFT_EYEBROW_UPPER_MIDPOINT";
	public static final String RIGHT_EYE_LEFT_CORNER = "RIGHT_EYE_LEFT_CORNER";
	public static final String RIGHT_EYE_BOTTOM_BOUNDARY = "RIGHT_EYE_BOTTOM_BOUNDARY";
	public static final String RIGHT_EYE_RIGHT_CORNER = "RIGHT_EYE_RIGHT_CORNER";
	public static final String RIGHT_EYE_TOP_BOUNDARY = "RIGHT_EYE_TOP_BOUNDARY";
	public static final String LEFT_EYE_LEFT_CORNER = "LEFT_EYE_LEFT_CORNER";
	public static final String LEFT_EYE_BOTTOM_BOUNDARY = "LEFT_EYE_BOTTOM_BOUNDARY";
	public static final String LEFT_EYE_RIGHT_CORNER = "LEFT_EYE_RIGHT_CORNER";
	public static final String LEFT_EYE_TOP_BOUNDARY = "LEFT_EYE_TOP_BOUNDARY";
	public static final String NOSE_BOTTOM_CENTER = "NOSE_BOTTOM_CENTER";
	public static final String NOSE_BOTTOM_LEFT = "NOSE_BOTTOM_LEFT";
	public static final String NOSE_BOTTOM_RIGHT = "NOSE_BOTTOM_RIGHT";
	public static final String MOUTH_CENTER = "MOUTH_CENTER";
	public static final String MOUTH_RIGHT = "MOUTH_RIGHT";
	public static final String MOUTH_LEFT = "MOUTH_LEFT";
	public static final String LOWER_LIP = "LOWER_LIP";
	
	public static final String NOSE_TIP = "NOSE_TIP";

	public static final String MIDPOINT_BETWEEN_EYES = "MIDPOINT_BETWEEN_EYES";

	public static final String RIGHT_OF_RIGHT_EYEBROW = "RIGHT_OF_RIGHT_EYEBROW";
	public static final String LEFT_OF_RIGHT_EYEBROW = "LEFT_OF_RIGHT_EYEBROW";
	public static final String RIGHT_OF_LEFT_EYEBROW = "RIGHT_OF_LEFT_EYEBROW";
	public static final String LEFT_OF_LEFT_EYEBROW = "LEFT_OF_LEFT_EYEBROW";

	public static final String RIGHT_EYE = "RIGHT_EYE";
	public static final String LEFT_EYE = "LEFT_EYE";

	public static final String UPPER_LIP = "UPPER_LIP";
	
	
	
	private Point B_TOP_LEFT;
	private Point B_TOP_RIGHT;
	private Point B_BOTTOM_LEFT;
	private Point B_BOTTOM_RIGHT;


	
	//PARTE ALTA
	//1
	private Point EBL_L;
	private Point EBL_M;
	private Point EBL_R;
	//2
	private Point EBR_L;
	private Point EBR_R;
	private Point EBR_M;
	//3
	private Point EL_L;
	private Point EL_T;
	private Point EL_R;
	private Point EL_B;
	private Point EL_C;
	//4
	private Point ER_L;
	private Point ER_T;
	private Point ER_R;
	private Point ER_B;
	private Point ER_C;
	//5
	private Point E_C;
	//6
	private Point EA_L; //left
	private Point EA_R; //right
	
	//PARTE MEDIA
	//7
	private Point FORH;
	//8
	private Point N_T;//TOP
	private Point N_LB;//LEFT BOTTOM
	private Point N_CB;//CENTER BOTTOM
	private Point N_RB;//RIGHT BOTTOM
	//9
	private Point M_L;
	private Point M_C;
	private Point M_R;
	
	//PARTE BASSA
	//10
	private Point L_T;
	private Point L_B;
	//11
	private Point CK_L;
	private Point CK_R;
	//12
	private Point CH;
	//13
	private Point CH_L;
	private Point CH_R;

	//CONSTANT 160x40 px
	public static final long PROP = 160*40;
	/**
	 * A negative value means "not computed yet", and getScaleFactor tests for it.
	 */
	private double scaleFactor=-1;
	
	
	/**
	 * @return the eBL_L
	 */
	public Point getEBL_L() {
		return EBL_L;
	}
	/**
	 * @param eBL_L the eBL_L to set
	 */
	public void setEBL_L(Point eBL_L) {
		EBL_L = eBL_L;
	}
	/**
	 * @return the eBL_M
	 */
	public Point getEBL_M() {
		return EBL_M;
	}
	/**
	 * @param eBL_M the eBL_M to set
	 */
	public void setEBL_M(Point eBL_M) {
		EBL_M = eBL_M;
	}
	/**
	 * @return the eBL_R
	 */
	public Point getEBL_R() {
		return EBL_R;
	}
	/**
	 * @param eBL_R the eBL_R to set
	 */
	public void setEBL_R(Point eBL_R) {
		EBL_R = eBL_R;
	}
	/**
	 * @return the eBR_L
	 */
	public Point getEBR_L() {
		return EBR_L;
	}
	/**
	 * @param eBR_L the eBR_L to set
	 */
	public void setEBR_L(Point eBR_L) {
		EBR_L = eBR_L;
	}
	/**
	 * @return the eBR_R
	 */
	public Point getEBR_R() {
		return EBR_R;
	}
	/**
	 * @param eBR_R the eBR_R to set
	 */
	public void setEBR_R(Point eBR_R) {
		EBR_R = eBR_R;
	}
	/**
	 * @return the eBR_M
	 */
	public Point getEBR_M() {
		return EBR_M;
	}
	/**
	 * @param eBR_M the eBR_M to set
	 */
	public void setEBR_M(Point eBR_M) {
		EBR_M = eBR_M;
	}
	/**
	 * @return the eL_L
	 */
	public Point getEL_L() {
		return EL_L;
	}
	/**
	 * @param eL_L the eL_L to set
	 */
	public void setEL_L(Point eL_L) {
		EL_L = eL_L;
	}
	/**
	 * @return the eL_T
	 */
	public Point getEL_T() {
		return EL_T;
	}
	/**
	 * @param eL_T the eL_T to set
	 */
	public void setEL_T(Point eL_T) {
		EL_T = eL_T;
	}
	/**
	 * @return the eL_R
	 */
	public Point getEL_R() {
		return EL_R;
	}
	/**
	 * @param eL_R the eL_R to set
	 */
	public void setEL_R(Point eL_R) {
		EL_R = eL_R;
	}
	/**
	 * @return the eL_B
	 */
	public Point getEL_B() {
		return EL_B;
	}
	/**
	 * @param eL_B the eL_B to set
	 */
	public void setEL_B(Point eL_B) {
		EL_B = eL_B;
	}
	/**
	 * @return the eL_C
	 */
	public Point getEL_C() {
		return EL_C;
	}
	/**
	 * @param eL_C the eL_C to set
	 */
	public void setEL_C(Point eL_C) {
		EL_C = eL_C;
	}
	/**
	 * @return the eR_L
	 */
	public Point getER_L() {
		return ER_L;
	}
	/**
	 * @param eR_L the eR_L to set
	 */
	public void setER_L(Point eR_L) {
		ER_L = eR_L;
	}
	/**
	 * @return the eR_T
	 */
	public Point getER_T() {
		return ER_T;
	}
	/**
	 * @param eR_T the eR_T to set
	 */
	public void setER_T(Point eR_T) {
		ER_T = eR_T;
	}
	/**
	 * @return the eR_R
	 */
	public Point getER_R() {
		return ER_R;
	}
	/**
	 * @param eR_R the eR_R to set
	 */
	public void setER_R(Point eR_R) {
		ER_R = eR_R;
	}
	/**
	 * @return the eR_B
	 */
	public Point getER_B() {
		return ER_B;
	}
	/**
	 * @param eR_B the eR_B to set
	 */
	public void setER_B(Point eR_B) {
		ER_B = eR_B;
	}
	/**
	 * @return the eR_C
	 */
	public Point getER_C() {
		return ER_C;
	}
	/**
	 * @param eR_C the eR_C to set
	 */
	public void setER_C(Point eR_C) {
		ER_C = eR_C;
	}
	/**
	 * @return the e_C
	 */
	public Point getE_C() {
		return E_C;
	}
	/**
	 * @param e_C the e_C to set
	 */
	public void setE_C(Point e_C) {
		E_C = e_C;
	}
	/**
	 * @return the eA_L
	 */
	public Point getEA_L() {
		return EA_L;
	}
	/**
	 * @param eA_L the eA_L to set
	 */
	public void setEA_L(Point eA_L) {
		EA_L = eA_L;
	}
	/**
	 * @return the eA_R
	 */
	public Point getEA_R() {
		return EA_R;
	}
	/**
	 * @param eA_R the eA_R to set
	 */
	public void setEA_R(Point eA_R) {
		EA_R = eA_R;
	}
	/**
	 * @return the fORH
	 */
	public Point getFORH() {
		return FORH;
	}
	/**
	 * @param fORH the fORH to set
	 */
	public void setFORH(Point fORH) {
		FORH = fORH;
	}
	/**
	 * @return the n_T
	 */
	public Point getN_T() {
		return N_T;
	}
	/**
	 * @param n_T the n_T to set
	 */
	public void setN_T(Point n_T) {
		N_T = n_T;
	}
	/**
	 * @return the n_LB
	 */
	public Point getN_LB() {
		return N_LB;
	}
	/**
	 * @param n_LB the n_LB to set
	 */
	public void setN_LB(Point n_LB) {
		N_LB = n_LB;
	}
	/**
	 * @return the n_CB
	 */
	public Point getN_CB() {
		return N_CB;
	}
	/**
	 * @param n_CB the n_CB to set
	 */
	public void setN_CB(Point n_CB) {
		N_CB = n_CB;
	}
	/**
	 * @return the n_RB
	 */
	public Point getN_RB() {
		return N_RB;
	}
	/**
	 * @param n_RB the n_RB to set
	 */
	public void setN_RB(Point n_RB) {
		N_RB = n_RB;
	}
	/**
	 * @return the m_L
	 */
	public Point getM_L() {
		return M_L;
	}
	/**
	 * @param m_L the m_L to set
	 */
	public void setM_L(Point m_L) {
		M_L = m_L;
	}
	/**
	 * @return the m_C
	 */
	public Point getM_C() {
		return M_C;
	}
	/**
	 * @param m_C the m_C to set
	 */
	public void setM_C(Point m_C) {
		M_C = m_C;
	}
	/**
	 * @return the m_R
	 */
	public Point getM_R() {
		return M_R;
	}
	/**
	 * @param m_R the m_R to set
	 */
	public void setM_R(Point m_R) {
		M_R = m_R;
	}
	/**
	 * @return the l_T
	 */
	public Point getL_T() {
		return L_T;
	}
	/**
	 * @param l_T the l_T to set
	 */
	public void setL_T(Point l_T) {
		L_T = l_T;
	}
	/**
	 * @return the l_B
	 */
	public Point getL_B() {
		return L_B;
	}
	/**
	 * @param l_B the l_B to set
	 */
	public void setL_B(Point l_B) {
		L_B = l_B;
	}
	/**
	 * @return the cK_L
	 */
	public Point getCK_L() {
		return CK_L;
	}
	/**
	 * @param cK_L the cK_L to set
	 */
	public void setCK_L(Point cK_L) {
		CK_L = cK_L;
	}
	/**
	 * @return the cK_R
	 */
	public Point getCK_R() {
		return CK_R;
	}
	/**
	 * @param cK_R the cK_R to set
	 */
	public void setCK_R(Point cK_R) {
		CK_R = cK_R;
	}
	/**
	 * @return the cH
	 */
	public Point getCH() {
		return CH;
	}
	/**
	 * @param cH the cH to set
	 */
	public void setCH(Point cH) {
		CH = cH;
	}
	/**
	 * @return the cH_L
	 */
	public Point getCH_L() {
		return CH_L;
	}
	/**
	 * @param cH_L the cH_L to set
	 */
	public void setCH_L(Point cH_L) {
		CH_L = cH_L;
	}
	/**
	 * @return the cH_R
	 */
	public Point getCH_R() {
		return CH_R;
	}
	/**
	 * @param cH_R the cH_R to set
	 */
	public void setCH_R(Point cH_R) {
		CH_R = cH_R;
	}
	
	/**
	 * @return the b_TOP_LEFT
	 */
	public Point getB_TOP_LEFT() {
		return B_TOP_LEFT;
	}
	
	/**
	 * @param b_TOP_LEFT the b_TOP_LEFT to set
	 */
	public void setB_TOP_LEFT(Point b_TOP_LEFT) {
		B_TOP_LEFT = b_TOP_LEFT;
	}
	
	/**
	 * @return the b_TOP_RIGHT
	 */
	public Point getB_TOP_RIGHT() {
		return B_TOP_RIGHT;
	}
	
	/**
	 * @param b_TOP_RIGTH the b_TOP_RIGHT to set
	 */
	public void setB_TOP_RIGHT(Point b_TOP_RIGTH) {
		B_TOP_RIGHT = b_TOP_RIGTH;
	}
	
	/**
	 * @return the b_BOTTOM_RIGHT
	 */
	public Point getB_BOTTOM_RIGHT() {
		return B_BOTTOM_RIGHT;
	}
	
	
	/**
	 * Private so the factor can only come from the computation in getScaleFactor.
	 */
	private void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
	
	/**
	 * Computes the factor lazily on the first call with both EA_L and EA_R set, then caches it. If
	 * either point is missing, it returns -1 and tries again on the next call. Changing EA_L or
	 * EA_R after a successful computation does not refresh the cached value.
	 */
	public double getScaleFactor() {
		if(scaleFactor<0) {
			//cerco la distanza tra EA_L e EA_R
			if(getEA_L()!=null&&getEA_R()!=null) {
				// Example: with EA_L and EA_R 80 px apart the factor is 6400 / 80 = 80. With 160
				// px it is 40.
				double width = Point.getDistance(getEA_L(), getEA_R());
				// 6400 fits a float exactly, so the cast loses nothing.
				DoubleOperator dop = new DoubleOperator((float)Face.PROP);
				dop.setScale(6, RoundingMode.UNNECESSARY);
				dop.divide(width);

				// A negative result would never be cached, because a negative value still counts
				// as "not computed".
				setScaleFactor(dop.getResult());
			}
		}
		return scaleFactor;
	}
	
	/**
	 * @return the b_BOTTOM_LEFT
	 */
	public Point getB_BOTTOM_LEFT() {
		return B_BOTTOM_LEFT;
	}
	
	/**
	 * @param b_BOTTOM_LEFT the b_BOTTOM_LEFT to set
	 */
	public void setB_BOTTOM_LEFT(Point b_BOTTOM_LEFT) {
		B_BOTTOM_LEFT = b_BOTTOM_LEFT;
	}
	
	/**
	 * @param b_BOTTOM_RIGHT the b_BOTTOM_RIGHT to set
	 */
	public void setB_BOTTOM_RIGHT(Point b_BOTTOM_RIGHT) {
		B_BOTTOM_RIGHT = b_BOTTOM_RIGHT;
	}
}
