/*
 * Holds application-wide session state in a single lazily created instance reached through
 * getInstance(). The state covers the photos path, the unread message count, coordinates kept as
 * strings, a cnonce, a new-user flag and one object per feature model. Every model field except
 * dataModel starts with a fresh instance, so most getters return non-null until a setter replaces
 * them. Setters only swap the reference, so code still holding an earlier model keeps using it.
 * setLoginModel also forwards the user's profile name to OpenTokFlow.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.nas.model.NasModel;
import com.sellalin.playboytvchat.gifts.GiftsModel;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.opentok.OpenTokFlow;
import com.sellalin.playboytvchat.user_managment.chat.MessagesModel;
import com.sellalin.playboytvchat.user_managment.flashchat.FlashChatsModel;
import com.sellalin.playboytvchat.user_managment.hotlist.HotlistModel;

import java.util.HashMap;

/**
 * Model for maintaining state, data, application session.  This is
 * a singleton class.
 * 
 */
public class ApplicationModel extends DocumentObject {
  
  public static final String TAG = "ApplicationModel" ;
  
  
  /**
   * Created on the first getInstance call; the private constructor prevents any other creation.
   */
  private static ApplicationModel instance ;
  
  private static final long serialVersionUID = -2455555667558944084L;

  private String photosPath;
  /**
   * setNewMessages accepts null, which the count getter turns into 0.
   */
  private Integer newMessages = 0;
  /**
   * Both coordinates stay null until set, and hasUserCoordinates needs both to be non-null.
   */
  private String longitude = null;
  private String latitude = null;
  private String cnonce;
  private boolean isNewUser;
  
  private LoginModel loginModel  = new LoginModel();
  private HotlistModel hotlistModel = new HotlistModel();
  private WalletModel walletModel = new WalletModel();
  private LimitsModel limitsModel = new LimitsModel();
  private VoiceMessagesModel voiceMessagesModel = new VoiceMessagesModel();
  private MessagesModel messagesModel = new MessagesModel();
  private MyUserPhotosModel myUserPhotosModel = new MyUserPhotosModel();
  private BuzzModel buzzModel = new BuzzModel();
  private IAPTransactionsModel IAPTransactionsModel = new IAPTransactionsModel();
  
  /**
   * The only model field without an initial instance; it stays null until setDataModel is called.
   */
  private DataModel dataModel;
  
  private NasModel nasModel = new NasModel();
  private MemberModel memberModel = new MemberModel();
  private GiftsModel giftsModel = new GiftsModel();
  private SettingsModel settingsModel = new SettingsModel();
  private MembershipProductsModel membershipProductsModel = new MembershipProductsModel();
  private FlashChatsModel flashChatsModel = new FlashChatsModel();

  private VotingThisMonthModel votingThisMonthModel = new VotingThisMonthModel();
  private VotingTop100Model votingTop100Model = new VotingTop100Model();
  /**
   * Voting results keyed by the playboyId string given to addVotingResult.
   */
  private HashMap<String,VotingResultsModel> votingResultsMap = new HashMap<String,VotingResultsModel>();
  private VotesValueModel votesValueModel = new VotesValueModel();
  private OperatorsModel operatorsModel = new OperatorsModel();
  private CallsModel callsModel = new CallsModel();
  
  private AlbumsSharingModel albumsSharingModel = new AlbumsSharingModel();

  
  private OpenTokHolderModel openTokHolderModel = new OpenTokHolderModel();
  
  private ApplicationModel() {
    super(TAG) ;
  }
  
  
  /**
   * Builds the instance on first use and returns the same one afterward.
   */
  public static ApplicationModel getInstance() {
    if (instance == null) {
      instance = new ApplicationModel() ;
    }
    return instance ;
  }

  public String getPhotosPath() {
    return photosPath;
  }

  public void setPhotosPath(String photosPath) {
      this.photosPath = photosPath;
  }

  
  

  /**
   * Example: after setNewMessages(null) this returns 0 rather than null.
   */
  public Integer getNewMessages() {
    
    if(newMessages == null) {
      return 0;
    }
    
    return newMessages;
  }

  public void setNewMessages(Integer newMessages) {
    this.newMessages = newMessages;
  }
  
  /**
   * A null, zero or negative count all read as no new messages.
   */
  public boolean hasNewMessages() {
    return newMessages != null && newMessages > 0;
  }

  public String getLongitude() {
    return longitude;
  }

public void setLongitude(String longitude) {
    this.longitude = longitude;
}

  public String getLatitude() {
      return latitude;
  }

  public void setLatitude(String latitude) {
      this.latitude = latitude;
  }


  public boolean hasUserCoordinates() {
    return latitude != null && longitude != null;
  }

  public DataModel getDataModel() {
    return dataModel;
  }


  public void setDataModel(DataModel dataModel) {
    this.dataModel = dataModel;
  }
  
  
  public AlbumsSharingModel getAlbumsSharingModel() {
    return albumsSharingModel;
  }


  public LoginModel getLoginModel() {
    return loginModel;
  }

  /**
   * A null login model, or one without a user, is still stored, but OpenTokFlow is then left
   * unchanged.
   */
  public void setLoginModel(LoginModel loginModel) {
    this.loginModel = loginModel;
    if(this.loginModel != null && this.loginModel.getUserModel() != null) {
      OpenTokFlow.getInstance()
          .setProfileName(this.loginModel.getUserModel().getProfileName());
    }
  }

 
  public HotlistModel getHotlistModel() {
    return hotlistModel;
  }


  public void setHotlistModel(HotlistModel hotlistModel) {
    this.hotlistModel = hotlistModel;
  }


  public WalletModel getWalletModel() {
    return walletModel;
  }


  public void setWalletModel(WalletModel walletModel) {
    this.walletModel = walletModel;
  }


  public LimitsModel getLimitsModel() {
    return limitsModel;
  }


  public void setLimitsModel(LimitsModel limitsModel) {
    this.limitsModel = limitsModel;
  }
  

  public VoiceMessagesModel getVoiceMessagesModel() {
    return voiceMessagesModel;
  }


  public void setVoiceMessagesModel(VoiceMessagesModel voiceMessagesModel) {
    this.voiceMessagesModel = voiceMessagesModel;
  }
  
  public MessagesModel getMessagesModel() {
    return messagesModel;
  }


  public void setMessagesModel(MessagesModel messagesModel) {
    this.messagesModel = messagesModel;
  }
  

  public MyUserPhotosModel getMyUserPhotosModel() {
    return myUserPhotosModel;
  }


  public void setMyUserPhotosModel(MyUserPhotosModel myUserPhotosModel) {
    this.myUserPhotosModel = myUserPhotosModel;
  }
  
  
  public BuzzModel getBuzzModel() {
    return buzzModel;
  }


  public void setBuzzModel(BuzzModel buzzModel) {
    this.buzzModel = buzzModel;
  }

  
  public IAPTransactionsModel getIAPTransactionsModel() {
    return IAPTransactionsModel;
  }


  /**
   * The field shares its type's name. The parameter differs in case, so the plain name here
   * assigns the field.
   */
  public void setIAPTransactionsModel(IAPTransactionsModel iAPTransactionsModel) {
    IAPTransactionsModel = iAPTransactionsModel;
  }


  public NasModel getNasModel() {
    return nasModel;
  }


  public void setNasModel(NasModel nasModel) {
    this.nasModel = nasModel;
  }
  
  public MemberModel getMemberModel() {
    return memberModel;
  }


  public void setMemberModel(MemberModel memberModel) {
    this.memberModel = memberModel;
  }


  public void setSettingsModel(SettingsModel settingsModel) {
    this.settingsModel = settingsModel;
  }

  public GiftsModel getGiftsModel() {
    return giftsModel;
  }


  public void setGiftsModel(GiftsModel giftsModel) {
    this.giftsModel = giftsModel;
  }


  public MembershipProductsModel getMembershipProductsModel() {
    return membershipProductsModel;
  }


  public void setMembershipProductsModel(MembershipProductsModel membershipProductsModel) {
    this.membershipProductsModel = membershipProductsModel;
  }
  
  
  public FlashChatsModel getFlashChatsModel() {
    return flashChatsModel;
  }


  public void setFlashChatsModel(FlashChatsModel flashChatsModel) {
    this.flashChatsModel = flashChatsModel;
  }


  public VotingThisMonthModel getVotingThisMonthModel() {
    return votingThisMonthModel;
  }


  public void setVotingThisMonthModel(VotingThisMonthModel votingThisMonthModel) {
    this.votingThisMonthModel = votingThisMonthModel;
  }


  public VotingTop100Model getVotingTop100Model() {
    return votingTop100Model;
  }


  public void setVotingTop100Model(VotingTop100Model votingTop100Model) {
    this.votingTop100Model = votingTop100Model;
  }

  
  public HashMap<String,VotingResultsModel> getVotingResultsMap() {
    return votingResultsMap;
  }


  /**
   * put replaces any earlier result stored under the same playboyId.
   */
  public void addVotingResult(String playboyId, VotingResultsModel votingResultsModel) {
    this.votingResultsMap.put(playboyId, votingResultsModel);
  }
  
  public VotingResultsModel getVotingResult(String playboyId) {
    return this.votingResultsMap.get(playboyId);
  }
  
  public boolean hasVotingResults() {
    return votingResultsMap != null && votingResultsMap.size() > 0;
  }
  
  /**
   * Returns false both when the id is absent and when it was stored with a null model.
   */
  public boolean hasVotingResult(String playboyId) {
    VotingResultsModel model = this.votingResultsMap.get(playboyId);
    
    return model != null;
  }
  public String getCnonce() {
    return cnonce;
  }


  public void setCnonce(String cnonce) {
    this.cnonce = cnonce;
  }
  
  public boolean hasCnonce() {
    // A null or empty cnonce both count as absent.
    return cnonce != null && cnonce.length() > 0;
  }
  
  public boolean isNewUser() {
    return isNewUser;
  }


  public void setNewUser(boolean isNewUser) {
    this.isNewUser = isNewUser;
  }
  

  public VotesValueModel getVotesValueModel() {
    return votesValueModel;
  }


  public void setVotesValueModel(VotesValueModel votesValueModel) {
    this.votesValueModel = votesValueModel;
  }


  public OperatorsModel getOperatorsModel() {
    return operatorsModel;
  }


  public void setOperatorsModel(OperatorsModel operatorsModel) {
    this.operatorsModel = operatorsModel;
  }
  
  public CallsModel getCallsModel() {
    return callsModel;
  }


  public void setCallsModel(CallsModel callsModel) {
    this.callsModel = callsModel;
  }
  
  public OpenTokHolderModel getOpenTokHolderModel() {
    return openTokHolderModel;
  }


  public void setOpenTokHolderModel(OpenTokHolderModel openTokHolderModel) {
    this.openTokHolderModel = openTokHolderModel;
  }

}
