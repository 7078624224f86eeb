-- Database schema of quamezo-face (MariaDB, lower_case_table_names=1).
-- Table = UPPER_SNAKE_CASE of the bean's simple class name, key = id_ + lowerCamel(name),
-- columns = the bean's persisted fields (same spelling). Bean-only fields (cached related
-- objects, values loaded from joins, in-memory state) have no column.
-- Columns marked "SQL only" have no bean field: hand-written SQL reads or writes them.
-- nome/cognome marked "SQL only" exist because the generated findByCR text search of that bean
-- filters on A.Cognome/A.Nome: they are never filled, so such a search finds nothing instead of failing.
-- Run statement by statement, on database face and on face_cache.

-- ============================================================ framework tables

-- it.quamezo.anag.Users (it.quamezo.face.Users, face.fr.Users, face.fr.zoo.Users add no columns)
CREATE TABLE IF NOT EXISTS USERS (
  id_users BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login VARCHAR(100) NULL,
  password VARCHAR(255) NULL,
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  eMail VARCHAR(255) NULL,
  codFisc VARCHAR(255) NULL,
  flgValido VARCHAR(1) DEFAULT 'S',
  flgMl BIGINT DEFAULT 0,
  policy BIGINT DEFAULT 0,
  dataFineVld DATE NULL,
  KEY idx_users_login (login)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.common.Parm
CREATE TABLE IF NOT EXISTS PARM (
  id_parm BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codice VARCHAR(100) NULL,
  descrizione VARCHAR(255) NULL,
  testo TEXT NULL,
  numero DOUBLE DEFAULT 0,
  flgTipo BIGINT DEFAULT 0,
  flgAdmin BIGINT DEFAULT 0,
  tipoParm VARCHAR(50) NULL,
  nota TEXT NULL,
  UNIQUE KEY uk_parm_codice (codice)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.anag.Clifor
CREATE TABLE IF NOT EXISTS CLIFOR (
  id_clifor BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ragioneSociale VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.cc.Attivita
CREATE TABLE IF NOT EXISTS ATTIVITA (
  id_attivita BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  descrizione VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.common.StatusMsg (insert ... on duplicate key update by tag)
CREATE TABLE IF NOT EXISTS STATUS_MSG (
  id_statusMsg BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tag VARCHAR(255) NULL,
  msg TEXT NULL,
  tsUpdate DATETIME(3) NULL,
  UNIQUE KEY uk_status_msg_tag (tag)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.log.Log
CREATE TABLE IF NOT EXISTS LOG (
  id_log BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tsLog DATETIME(3) NULL,
  remoteAddr VARCHAR(64) NULL,
  id_users BIGINT NULL,
  tipo VARCHAR(20) NULL,
  testo TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.servlet.InitUpdateDbSvlt (database version per project tag)
CREATE TABLE IF NOT EXISTS DB_VERSION (
  id_dbVersion BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  projectTag VARCHAR(100) NULL,
  versionNumber BIGINT NULL,
  subVersion VARCHAR(50) NULL,
  tsUpdate DATETIME(3) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ============================================================ face tables

-- it.quamezo.face.Evento (bean-only: flgProcessingDB, pettoraliTS, clifor, faceRecognizer, faceDetectionMethodEvento)
CREATE TABLE IF NOT EXISTS EVENTO (
  id_evento BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_clifor BIGINT NULL,
  descrizioneEvento VARCHAR(255) NULL,
  dataEvento DATE NULL,
  dataEventoFine DATE NULL,
  codiceEventoCliente VARCHAR(255) NULL,
  codeGara BIGINT NULL,
  flgTipoEvento BIGINT DEFAULT 0,
  pathEvento VARCHAR(255) NULL,
  fileNameExport VARCHAR(255) NULL,
  margineFotoDx BIGINT NULL,
  margineFotoSx BIGINT NULL,
  margineFotoTop BIGINT NULL,
  margineFotoBottom BIGINT NULL,
  dimMinFotoFaceEvento BIGINT NULL,
  frImageWidth BIGINT NULL,
  flgDetectNumbers BIGINT DEFAULT 0,
  id_faceRecognizer BIGINT NULL,
  id_faceDetectionMethodEvento BIGINT NULL,
  detectFaceConfidentThresold DOUBLE NULL,
  scoreThresold DOUBLE NULL,
  scoreThresoldSelfieSearch DOUBLE NULL,
  scoreThresoldSelfieSearch2 DOUBLE NULL,
  scoreSelfieNTarget BIGINT NULL,
  scoreSelfieTargetThresold BIGINT NULL,
  currentFaceTarget2 BIGINT NULL,
  currentPuntofoto2 BIGINT NULL,
  currentTargetindex7 BIGINT NULL,
  numFotoNoScore BIGINT NULL,
  labelCount BIGINT NULL,
  selfieRangeExt BIGINT NULL,
  flgProcessing BIGINT DEFAULT 0,
  tsLastProcess DATETIME(3) NULL,
  KEY idx_evento_codeGara (codeGara),
  KEY idx_evento_dataEvento (dataEvento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.PuntoFoto (bean-only: evento, faceDetectionMethod)
CREATE TABLE IF NOT EXISTS PUNTO_FOTO (
  id_puntoFoto BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_evento BIGINT NULL,
  descrizione VARCHAR(255) NULL,
  pathRelativoFoto VARCHAR(255) NULL,
  pathRelativoFotoSrc VARCHAR(255) NULL,
  colonnaImport BIGINT DEFAULT -1,
  dimMinFotoFace BIGINT NULL,
  id_puntoFotoExport BIGINT NULL,
  id_faceDetectionMethod BIGINT NULL,
  flgStatoScoring BIGINT DEFAULT 0,
  lastFotoFileScore1 VARCHAR(255) NULL,
  -- SQL only: PuntoFoto.findByCR / findPuntiFotoByEventoTipoIdx filter these
  flgIndexOk BIGINT DEFAULT 0,
  tipoPuntoFoto VARCHAR(255) NULL,
  KEY idx_punto_foto_evento (id_evento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.Foto (FotoVision reads this table too)
-- bean-only: id_fotoFace (join alias), labels (lazy cache of the faces' labels), selfieScoreCache, evento, puntoFoto, fotoFace, faceDetectionMethod
CREATE TABLE IF NOT EXISTS FOTO (
  id_foto BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_evento BIGINT NULL,
  id_puntoFoto BIGINT NULL,
  fileName VARCHAR(255) NULL,
  fileNameMd5 VARCHAR(255) NULL,
  md5 VARCHAR(255) NULL,
  pettorali TEXT NULL,
  tsInserimento DATETIME(3) NULL,
  flgFotoSearch BIGINT DEFAULT 0,
  tempo TIME NULL,
  flgVideo BIGINT DEFAULT 0,
  fotoFaceRowid VARCHAR(255) NULL,
  flgTrainingOk BIGINT DEFAULT 0,
  numOfFaces BIGINT DEFAULT 0,
  width BIGINT NULL,
  height BIGINT NULL,
  dimMinFotoFace BIGINT NULL,
  flgFaceScoringDone BIGINT DEFAULT 0,
  flgIndexReady BIGINT DEFAULT 0,
  id_faceDetectionMethod BIGINT NULL,
  -- SQL only: Foto/FotoVision filter it, PuntoFoto updates it
  flgFotoInviata BIGINT DEFAULT 0,
  KEY idx_foto_punto_file (id_puntoFoto, fileName),
  KEY idx_foto_evento_file (id_evento, fileName),
  KEY idx_foto_md5 (md5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.FotoFace (bean-only: pettoraleDb, labelDb, face, foto, labelFace, predictedLabelLBPHFace, faceLabel)
CREATE TABLE IF NOT EXISTS FOTO_FACE (
  id_fotoFace BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_foto BIGINT NULL,
  jsonData MEDIUMTEXT NULL,
  faceTopVx BIGINT NULL,
  faceTopVy BIGINT NULL,
  faceBottomVx BIGINT NULL,
  faceBottomVy BIGINT NULL,
  featureVector1 MEDIUMTEXT NULL,
  featureVector2 MEDIUMTEXT NULL,
  fileName VARCHAR(255) NULL,
  pettorale VARCHAR(255) NULL,
  label BIGINT NULL,
  confidence DOUBLE NULL,
  labelCount BIGINT NULL,
  flgTrainingOk BIGINT DEFAULT 0,
  md5 VARCHAR(255) NULL,
  predictedLabelLBPH BIGINT NULL,
  predictedLabelEigen BIGINT NULL,
  predictedLabelFish BIGINT NULL,
  confidenceLBPH DOUBLE NULL,
  confidenceEigen DOUBLE NULL,
  confidenceFish DOUBLE NULL,
  labelMd5 VARCHAR(255) NULL,
  predictedLabelMd5LBPH VARCHAR(255) NULL,
  flgLock BIGINT DEFAULT 0,
  flgTrainingLock BIGINT DEFAULT 0,
  tsTrainingFaceInviata DATETIME(3) NULL,
  KEY idx_foto_face_foto (id_foto),
  KEY idx_foto_face_md5 (md5),
  KEY idx_foto_face_label (label)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.FaceScore (bean-only: foto, fotoFace, fotoFace2, selfie)
CREATE TABLE IF NOT EXISTS FACE_SCORE (
  id_faceScore BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_foto BIGINT NULL,
  id_fotoFace BIGINT NULL,
  id_fotoFace2 BIGINT NULL,
  id_selfie BIGINT NULL,
  score DOUBLE NULL,
  scoreSelfie DOUBLE NULL,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_score_foto (id_foto),
  KEY idx_face_score_ff (id_fotoFace),
  KEY idx_face_score_ff2 (id_fotoFace2),
  KEY idx_face_score_selfie (id_selfie)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.Selfie (bean-only: evento)
CREATE TABLE IF NOT EXISTS SELFIE (
  id_selfie BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_evento BIGINT NULL,
  codGara BIGINT NULL,
  fileName VARCHAR(255) NULL,
  fileAlternativo VARCHAR(255) NULL,
  md5 VARCHAR(255) NULL,
  md5Face VARCHAR(255) NULL,
  label BIGINT NULL,
  labelMd5 VARCHAR(255) NULL,
  confidence DOUBLE NULL,
  flgStatus BIGINT DEFAULT 0,
  tsCreation DATETIME(3) NULL,
  elencoFoto MEDIUMTEXT NULL,
  -- written by Selfie.updateElencoFotoExt (UPDATE SELFIE SET elencoFotoExt=?, rangeExt=?)
  elencoFotoExt MEDIUMTEXT NULL,
  rangeExt BIGINT NULL,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_selfie_md5 (md5),
  KEY idx_selfie_evento (id_evento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.SelfieFoto (bean-only: selfie, foto)
CREATE TABLE IF NOT EXISTS SELFIE_FOTO (
  id_selfieFoto BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_selfie BIGINT NULL,
  id_foto BIGINT NULL,
  label BIGINT NULL,
  confidence VARCHAR(255) NULL,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_selfie_foto_selfie (id_selfie)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.FaceRemota
CREATE TABLE IF NOT EXISTS FACE_REMOTA (
  id_faceRemota BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  label BIGINT NULL,
  labelMd5 VARCHAR(255) NULL,
  labelCount BIGINT NULL,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_remota_label (label),
  KEY idx_face_remota_labelMd5 (labelMd5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.FaceRecog (bean-only: fotoFace1, fotoFace2)
CREATE TABLE IF NOT EXISTS FACE_RECOG (
  id_faceRecog BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_fotoFace1 BIGINT NULL,
  id_fotoFace2 BIGINT NULL,
  eDistance DOUBLE NULL,
  cosineSim DOUBLE NULL,
  confidenceLBPH DOUBLE NULL,
  confidenceEigen DOUBLE NULL,
  confidenceFish DOUBLE NULL,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_recog_ff1 (id_fotoFace1, id_fotoFace2),
  KEY idx_face_recog_ff2 (id_fotoFace2)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.ScoringVelox
CREATE TABLE IF NOT EXISTS SCORING_VELOX (
  id_scoringVelox BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  numCoreCuda BIGINT NULL,
  numThreadXCuda BIGINT NULL,
  numQueryCallable BIGINT NULL,
  maxVelox DOUBLE NULL,
  tsMax DATETIME(3) NULL,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.dm.FaceRecognizer + it.quamezo.face.FaceRecognizer + it.quamezo.face.fr.FaceRecognizer
-- bean-only (fr): users, ocvFrLBPH, ocvFrEigen, ocvFrFish, debug
CREATE TABLE IF NOT EXISTS FACE_RECOGNIZER (
  id_faceRecognizer BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  flgTipo BIGINT DEFAULT 0,
  codice VARCHAR(255) NULL,
  descrizione VARCHAR(255) NULL,
  fileName VARCHAR(255) NULL,
  nTrainingImages BIGINT DEFAULT 0,
  dataTraining DATE NULL,
  tsStart DATETIME(3) NULL,
  tsStop DATETIME(3) NULL,
  faceSize BIGINT NULL,
  id_users BIGINT NULL,
  nTrainingImagesMax BIGINT NULL,
  flgTrainingMode BIGINT DEFAULT 0,
  flgDisabilita BIGINT DEFAULT 0,
  -- SQL only: dm.FaceRecognizer.findByCode (A.code) and findBySessionId (A.sessionId), findByCR text search
  code VARCHAR(255) NULL,
  sessionId VARCHAR(255) NULL,
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_recognizer_codice (codice)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.dm.FaceDetectionMethod
CREATE TABLE IF NOT EXISTS FACE_DETECTION_METHOD (
  id_faceDetectionMethod BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codice BIGINT NULL,
  descrizione VARCHAR(255) NULL,
  descrizioneLunga TEXT NULL,
  flgDetectionType BIGINT DEFAULT 0,
  pathModello VARCHAR(255) NULL,
  flgBtn BIGINT DEFAULT 0,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_detection_method_codice (codice)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.fr.Face
CREATE TABLE IF NOT EXISTS FACE (
  id_face BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  md5 VARCHAR(255) NULL,
  -- SQL only: Face.findByCR filters A.label and does a text search
  label BIGINT NULL,
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_md5 (md5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.fr.FaceFaceRecognizer (bean-only: faceRecognizer, face, faceLabel)
CREATE TABLE IF NOT EXISTS FACE_FACE_RECOGNIZER (
  id_faceFaceRecognizer BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_faceRecognizer BIGINT NULL,
  id_face BIGINT NULL,
  id_faceLabel BIGINT NULL,
  flgLock BIGINT DEFAULT 0,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_face_recognizer (id_faceRecognizer, id_face)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.fr.Facer (bean-only: faceRecognizer)
CREATE TABLE IF NOT EXISTS FACER (
  id_facer BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_faceRecognizer BIGINT NULL,
  md5 VARCHAR(255) NULL,
  label BIGINT NULL,
  fileAlternativo VARCHAR(255) NULL,
  confidence DOUBLE NULL,
  KEY idx_facer_md5 (md5),
  KEY idx_facer_label (label)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.fr.FotoRequest (bean-only: faceDetectionMethod, users)
CREATE TABLE IF NOT EXISTS FOTO_REQUEST (
  id_fotoRequest BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_users BIGINT NULL,
  md5 VARCHAR(255) NULL,
  json MEDIUMTEXT NULL,
  nRichieste BIGINT DEFAULT 0,
  faceDetectionMethodCode BIGINT DEFAULT 0,
  flgRequestType BIGINT DEFAULT 0,
  KEY idx_foto_request_users_md5 (id_users, md5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- it.quamezo.face.FaceScoreZoo (used on database face_cache)
CREATE TABLE IF NOT EXISTS FACE_SCORE_ZOO (
  id_faceScoreZoo BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  md51 VARCHAR(255) NULL,
  md52 VARCHAR(255) NULL,
  score DOUBLE NULL,
  -- SQL only (findByCR text search)
  nome VARCHAR(255) NULL,
  cognome VARCHAR(255) NULL,
  KEY idx_face_score_zoo_md5 (md51, md52),
  KEY idx_face_score_zoo_md52 (md52)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- no bean: named only by PuntoFoto.findByCR (join on id_evento, filter flgPreviewFoto=1)
CREATE TABLE IF NOT EXISTS GARA (
  id_gara BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_evento BIGINT NULL,
  flgPreviewFoto BIGINT DEFAULT 0,
  KEY idx_gara_evento (id_evento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ============================================================ data

-- the administrator, user 1
INSERT IGNORE INTO USERS (id_users, login, password, nome, cognome, flgValido) VALUES (1, 'admin', 'admin', 'Amministratore', '', 'S');
