package com.sytadex.biz.goods;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("goodsService")
public class GoodsService {

	/**
	 * logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);
	
	@Resource(name="commonService")
	private CommonService commonService;
	
	/**
	 * Dao
	 */
    @Resource(name="commonDao")
    private CommonDao dao;
    
 

	/**
	 * Any exception thrown below, including each ComBizException code, rolls back every update and
	 * insert already made for earlier rows. A failure on a later ticket therefore leaves no
	 * partial cancellation.
	 */
	@Transactional(rollbackFor = Exception.class)
	public TAData giftUseCancelTicket(String useType, TAData params) {
		TAData result = new TAData();
		
		String ticketNo = params.getString("ticket_no");
		
		List<TAData> useAmtList = null;
		
		long useAmt = 0L;
		long usePsblAmt = 0L;
		long giftAmt = 0L;
		long cnclAmt = 0L;
		long trxAftAmt = 0L;
		long trxAftBamt = 0L;
		long trxAmt = 0L;
		
		int useCnt = 0;
		
		TAData aprvInfo = null;
		
		// The same param object is reused for the usage-detail list and the last-balance lookup.
		// CUST_ID and BRND_ID are overwritten on every row, so each lookup sees only the current
		// row's values.
		TAData param = new TAData(false);
		
		//거래정보 조회
		try{
			param.set("APRV_NO", params.getString("aprv_no"));
			aprvInfo = dao.select("goods.selectUseDetailForAprvNoInfo", param);
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		// No transaction exists for the given approval number.
		if(aprvInfo == null) {
			logger.error("거래내역이 존재하지 않습니다."); 
			throw new ComBizException("G307");
		}
		
		
		//사용 시 이미 취소가 되었을 경우
		List<TAData> useList = null;
		try{
			TAData listParams = new TAData();
			listParams.set("APRV_NO", params.getString("aprv_no"));
			useList = dao.selectList("goods.selectUseForAprvNoList", listParams);
		
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		boolean cnclYn = false;
		
		// A use-cancel row (TRX_DIV_CD "4", the code written below) already exists, so this
		// approval number was cancelled before and can be cancelled only once. An empty list
		// passes this check.
		for(TAData info : useList){
			if(StringUtils.equals(info.getString("TRX_DIV_CD"), "4")){
				cnclYn = true;
				break;
			}
		}
				
		if(cnclYn){
			logger.error("이미 취소 되었습니다.");
			throw new ComBizException("G308");
		}

		//취소 금액과 거래금액이 다를 경우
		if(aprvInfo.getLong("TRX_AMT") != params.getLong("use_price")){
			// The requested amount must equal the original TRX_AMT exactly, so only the whole
			// transaction can be cancelled.
			logger.error("취소 금액이 일치하지 않습니다.");
			throw new ComBizException("G309");
		}
		
		//사용 내역 조회
		try{
			useAmtList = dao.selectList("goods.selectUseDetailForAprvNoList",  param);
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		usePsblAmt	= 0;
		cnclAmt		= aprvInfo.getLong("TRX_AMT");
		// trxAmt keeps the full approval amount for the customer-level update after the loop, even
		// when cnclAmt is replaced row by row.
		trxAmt		= aprvInfo.getLong("TRX_AMT");
		
		for(TAData data : useAmtList) {
			
			TAData insertQuery = new TAData(false);
			
			giftAmt = data.getLong("GIFT_AMT");
			trxAftAmt = data.getLong("TRX_AFT_BAMT");
			useAmt = data.getLong("USE_AMT");
			useCnt = data.getInt("USE_CNT");
			
			String useStatCd = "";						//사용 상태 코드
			
			try{
				logger.debug("상품권 금액  : [" + giftAmt + "]");
				logger.debug("거래 후 금액  : [" + trxAftAmt + "]");
				logger.debug("사용 금액  : [" + useAmt + "]");
				
				//사용가능 금액을 구해온다.
				if(giftAmt-trxAftAmt > 0){
					logger.debug("0보다 큼");
					// Usable amount is the gift amount minus the after-balance when that is
					// positive, and otherwise the whole gift amount. For example, gift 10000 with
					// after-balance 3000 gives 7000, and after-balance 10000 or 12000 gives 10000.
					// This value is only logged; the usable-balance update writes cnclAmt.
					usePsblAmt = giftAmt-trxAftAmt;
				}else if(giftAmt-trxAftAmt == 0){
					logger.debug("0임");
					usePsblAmt = giftAmt;
				}else{
					logger.debug("0보다 작음");
					usePsblAmt = giftAmt;
				}
				
				logger.debug("현재 사용 건수 : [" + useCnt + "]");
				
				//1이면 대기 상태로 변경 아니면 일부사용상태
				if(useCnt-1 == 0){
					logger.debug("대기 상태로 변경");
					// A USE_CNT of 1 means this cancellation undoes the only use, so the status
					// returns to standby "1". Any other count marks the row as partly used, "2".
					useStatCd = "1";
				}else{
					logger.debug("일부사용 상태로 변경");
					useStatCd = "2";
				}
				
				logger.debug("사용한 이력 건수 : ["+ useAmtList.size() + "]");
				if(useAmtList.size() > 1){
					// With a single usage row, cnclAmt stays the full approval amount. With
					// several rows, each row cancels only its own USE_AMT. For example, an
					// approval of 5000 spread over rows of 3000 and 2000 writes 3000 and then
					// 2000.
					cnclAmt = useAmt;
				}
				logger.debug("사용가능금액 : [" + usePsblAmt + "]");
				
				TAData voucherParam = new TAData();
				
				//상태 대기로 상태값 변경
				voucherParam.set("TICKET_NO", data.getString("TICKET_NO"));
				voucherParam.set("STAT_CD", "1");
				
				// The ticket status is set to standby "1" for every row, whatever useStatCd is.
				dao.update("goods.updateTicketStatStandbyInfo", voucherParam);
				
				TAData useDtlInfo = null;
				
				//마지막 거래 정보를 조회 해온다.
				
				param.set("CUST_ID", data.getString("CUST_ID"));
				param.set("BRND_ID", data.getString("BRND_ID"));
				useDtlInfo = dao.select("goods.selectLastBamt", param);
				// If no last-balance row is found, an exception is raised here and the catch below
				// turns it into C999.
				trxAftBamt = useDtlInfo.getLong("TRX_AFT_BAMT");
				
				logger.debug("마지막 거래 후 금액 : [" + trxAftBamt + "]");
				
				//사용내역에 insert
				insertQuery.set("CUST_ID",		aprvInfo.getString("CUST_ID"));			//고객 아이디
				insertQuery.set("TRX_AMT",		cnclAmt);								//취소 금액
				insertQuery.set("USE_AMT",		useAmt);								//사용 금액
				insertQuery.set("TICKET_NO",	data.getString("TICKET_NO"));			//티켓번호
				insertQuery.set("TRX_DIV_CD",	"4");									//거래 구분 코드 (4:사용취소)
				// The new after-balance is the last recorded balance plus the amount cancelled by
				// this row. For example, 2000 + 3000 = 5000. The same sum goes into the ticket
				// history and into remain_price.
				insertQuery.set("TRX_AFT_BAMT",	trxAftBamt+cnclAmt);					//거래 후 금액
				insertQuery.set("TRX_CTNT",		"사용 취소");							//거래내용
				insertQuery.set("APRV_NO",		params.getString("aprv_no"));			//승인번호
				insertQuery.set("TRX_DT",		DateUtil.getCurrentDate());				//거래일자
				insertQuery.set("TRX_TM",		DateUtil.getCurrentTime());				//거래시간
				insertQuery.set("BRND_ID",		data.getString("BRND_ID"));				//브랜드
				
				dao.insert("goods.insertUseDetail", insertQuery);
				
				//해당 사용번호에서 사용가능 잔액, 사용상태코드 업데이트
				TAData useAmtDtlParams 	= new TAData();
				useAmtDtlParams.set("CUST_ID", 		aprvInfo.getString("CUST_ID"));		//고객 아이디
				useAmtDtlParams.set("TRX_NO", 		data.getString("TRX_NO"));			//거래 번호
				useAmtDtlParams.set("BRND_ID", 		data.getString("BRND_ID"));			//브랜드
				useAmtDtlParams.set("TICKET_NO", 	data.getString("TICKET_NO"));		//티켓번호
				useAmtDtlParams.set("USE_STAT_CD", 	useStatCd);							//사용 상태 코드
				useAmtDtlParams.set("USE_PSBL_AMT", cnclAmt);							//사용가능 잔액
				
				dao.update("goods.updateUseAmtCnclInfo", useAmtDtlParams);
			}catch(Exception e){
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			
			//사용건수가 1일 때만 플랫폼 연동 및 사용횟수 차감
			logger.debug("사용 건수 " + data.getInt("USE_CNT"));
			TAData platformCancelResult = null;
			// The platform check and sumUseCancelCount run only for rows whose USE_CNT is 1, the
			// same rows that return to standby.
			if(data.getInt("USE_CNT")-1 == 0){
				//사용구분 1일때 플랫폼 연동
				if(StringUtils.equals("1", useType)){
					// A null platform result gives G103, a resultCd other than "1" gives G218, and
					// a brand that differs from the request's BRND_ID gives G219.
					platformCancelResult = commonService.stampAuth(params);
					
					if(platformCancelResult == null) {
						logger.error("Platform과 연동 중 에러가 발생하였습니다.");
						throw new ComBizException("G103");
					}
					
					if(!StringUtils.equals(platformCancelResult.getString("resultCd"), "1")){
						logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
						throw new ComBizException("G218");
					}
					
					if(!StringUtils.equals(platformCancelResult.getString("brand"), params.getString("BRND_ID"))){
						logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
						throw new ComBizException("G219");
					}
				}
				
				//사용횟수 차감
				sumUseCancelCount(data.getString("GOODS_CD"), 1);
			}
				
			//티켓사용 이력 테이블에 인서트 한다.
			try{			
				String useDivInfo = "";
				
				//구분코드가 1일 경우 플랫폼에서 넘어오는 값을 사용
				if(StringUtils.equals("1", useType)){
					// For use type "1", the stamp value returned by the platform is recorded as
					// USE_DIV_INFO. Otherwise the caller's useInfo is recorded.
					useDivInfo = platformCancelResult.getString("stamp");
				}else{
					useDivInfo = params.getString("useInfo");
				}
				
				TAData ticketHis		= new TAData();
				ticketHis.set("TICKET_NO", 		data.getString("TICKET_NO"));
				ticketHis.set("USE_DIV_CD", 	useType); 					//사용구분코드
				ticketHis.set("TRX_DIV_CD", 	"4"); 						//거래 구분 코드
				ticketHis.set("USE_DIV_INFO", 	useDivInfo);				//사용구분정보
				ticketHis.set("USE_AMT", 		useAmt);					//사용 금액
				ticketHis.set("TRX_AFT_BAMT", 	trxAftBamt+cnclAmt);		//거래 후 금액
				
				dao.update("goods.insertUseHis", ticketHis);
			}catch(Exception e){
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		try{
			
			//구매자 상품권 사용 가능금액 업데이트
			TAData usePsblAmtParams = new TAData();
			usePsblAmtParams.set("CUST_ID", 	aprvInfo.getString("CUST_ID"));				//고객 아이디
			usePsblAmtParams.set("CNCL_AMT", 	trxAmt);										//취소 금액
			usePsblAmtParams.set("BRND_ID",		params.getString("brand_id"));
			
			// The customer's usable amount is restored once by the full approval amount, keyed by
			// the request's brand_id.
			dao.update("goods.updateUsePsblAmtCnclProcInfo", usePsblAmtParams);
			
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// The result uses the values of the last processed row. With no usage rows, trxAftBamt
		// stays 0 and cnclAmt is the full approval amount, so remain_price equals TRX_AMT.
		result.set("remain_price", trxAftBamt + cnclAmt);
		result.set("aprv_no", params.getString("aprv_no"));
		
		return result;
	}

 
	/**
	 * 상품 전체리스트
	 * 
	 * @param params
	 * @return
	 */
	public List<TAData> getAllGoodsList(TAData params) {
		
		List<TAData> goodsList = null;
		
		try{		
			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));             									//채널구분코드
			
			// A blank query_type or sort_type defaults to "1". The brand filter is added only when
			// brand_id is non-blank, and then in trimmed form.
			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			if(StringUtils.isEmpty(queryType)){
				queryType = "1";
			}
			queryparams.set("QUERY", 		queryType);                                   								//조회 구분
			
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("brand_id")))){
				queryparams.set("BRND_ID", 	StringUtils.trimToEmpty(params.getString("brand_id")));                     //브랜드 아이디
			}
	
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if(StringUtils.isEmpty(sortType)){
				sortType = "1";
			}
			
			queryparams.set("SORT", 	sortType);                                    //정렬 구분
			
			
			goodsList = dao.selectList("goods.selectAllGoodsList", queryparams);
			
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return goodsList;
	}


	/**
	 * 매핑된 상품 코드 정보를 가져온다.
	 *
	 * @param params
	 * @return
	 */
	public TAData getMappingGoodsCd(TAData params) {

		TAData goodsInfo = null;

		try{
			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));                                               //채널구분코드
			queryparams.set("ORGAN_CPN_CD", params.getString("goods_code"));                                            //기관 상품코드

			// The status filter is added only when non-blank, and the value is passed untrimmed.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("GOODS_STAT_CD")))){
				queryparams.set("GOODS_STAT_CD", params.getString("GOODS_STAT_CD"));    //상품 상태코드
			}

			goodsInfo = dao.select("goods.selectMappGoodsCdInfo", queryparams);
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return goodsInfo;
	}

	/**
	 * 핀번호로 상품 정보를 가져온다. 암호화된 외부발권번호로 없으면 티켓번호로 다시 조회한다.
	 *
	 * @param params
	 * @return
	 */
	public TAData getGoodsInfoByPinNo(TAData params) {

		TAData goodsInfo = null;

		try{

			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));                                               //채널구분코드
			// The first lookup matches the encrypted ticket_no against the external issue number.
			queryparams.set("EXT_ISSUE_NO", commonService.getEncStr(params.getString("ticket_no")));     //외부발권번호
			queryparams.set("CUST_ID", 		params.getString("cid"));                                               //고객ID

			goodsInfo = dao.select("goods.selectGoodsInfoForPinNo", queryparams);

			if(goodsInfo == null) {
				// On a miss, the external issue number is blanked and the same query is retried
				// with the plain ticket number. The channel and customer conditions still apply.
				queryparams.set("EXT_ISSUE_NO", "");
				queryparams.set("TICKET_NO", 		params.getString("ticket_no"));
				goodsInfo = dao.select("goods.selectGoodsInfoForPinNo", queryparams);
			}


		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return goodsInfo;
	}


	/**
	 * 상품권에서 핀번호 가져오기
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getPinNoForTrxNo(TAData params)
	{
		List<TAData> pinList = null;
		
		try{
			pinList = dao.selectList("goods.selectPinNoForExtNo", params);
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pinList;
	}

	/**
	 * 티켓 히스토리로 전체 사용카운트 값 가져옴
	 * @param trxHis
	 * @return
	 */
	public int getTicketUseCnt(TAData trxHis)
	{
		int ticketUseCnt = 0;
		
		try{
			
			ticketUseCnt = dao.selectInt("goods.selectTicketUseCount", trxHis);
						
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return ticketUseCnt;
	}


	/**
	 * 배송 정보 등록
	 * @param params
	 */
	public void deliveryReg(TAData params) {
		// The sequence number read here keys both the delivery row and every option row below,
		// which links them.
		String seqNo = "";

		//배송정보 등록에 쓸 순번을 가져온다.
		try{

			TAData deliveryHis		= new TAData();
			deliveryHis.set("CH_CD", params.getString("channel"));
			deliveryHis.set("CUST_ID", 		params.getString("cid"));
			deliveryHis.set("GOODS_CD",		params.getString("goods_code"));
			deliveryHis.set("BRND_ID",		params.getString("brand_id"));
			deliveryHis.set("AORDER_NM",	params.getString("aorder_name"));
			deliveryHis.set("AORDER_TEL_NO", 	params.getString("aorder_tel_no"));
			deliveryHis.set("RECVER_NM", 		params.getString("recver_name"));
			deliveryHis.set("RECVER_TEL_NO", 	params.getString("recver_tel_no"));
			deliveryHis.set("POST_NO", 		params.getString("post_no"));
			deliveryHis.set("ADDR", 		params.getString("address"));

			seqNo = dao.selectString("goods.selectTicketUseCount", deliveryHis);

			//가져온 순번을 넣고 배송정보를 insert한다.
			deliveryHis.set("SEQ_NO",				seqNo);

			dao.update("goods.insertDeliveryInfo", deliveryHis);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		//Option 등록
		List<TAData> options = (List<TAData>) params.get("options");
		
		// With null or empty options, only the delivery row is written. A failing option insert
		// stops the loop with C999.
		if(options != null && options.size() > 0){
			
			for (TAData option : options) {
				TAData optionHis = new TAData(false);
				
				optionHis.set("CH_CD", 		params.getString("channel"));
				optionHis.set("CUST_ID", 	params.getString("cid"));
				optionHis.set("GOODS_CD",	params.getString("goods_code"));
				optionHis.set("BRND_ID",	params.getString("brand_id"));
				optionHis.set("SEQ_NO",		seqNo);
				optionHis.set("OPTN_CD", 	option.getString("option_code"));
				optionHis.set("OPTN_VAL", 	option.getString("option_val"));

				try{
					dao.insert("goods.insertDeliveryOptInfo", optionHis);
				}
				catch(Exception e){
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
	}

	/**
	 * 해당 상품의 옵션을 알기위해 가져온다.
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getGoodsOptList(TAData params) {

		List<TAData> optionist = null;

		try{

			optionist = dao.selectList("books.selectGoodsOptInfo", params);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return optionist;
	}

	/**
	 * 옵션의 상세 리스트를 가져옴
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getGoodsOptDtlList(TAData params){

		List<TAData> optionDtlList = null;

		try{

			optionDtlList = dao.selectList("books.selectGoodsOptDtlInfo", params);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return optionDtlList;
	}

	@Transactional(rollbackFor = Exception.class)
	public void orderCancelApplication(TAData params) {
		String ticketNo = params.getString("ticket_no");
		
		TAData ticketHis = getTicketHis(params);
		// An unknown ticket gives G201 before any status change is made.
		if (ticketHis == null) {
			logger.warn("Not found ticket. [" + ticketNo + "]");
			throw new ComBizException("G201");
		}

		// Order cancellation marks the ticket status "6", writes a history row with TRX_DIV_CD
		// "6", and sets the delivery order status to "3".
		ticketHis.set("STAT_CD", "6");

		try {
			dao.update("goods.updateTicketHisForStatus", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			ticketHis.set("TRX_DIV_CD", "6");
			ticketHis.set("USE_DIV_CD", params.getString("USE_DIV_CD"));	//사용구분코드
			ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//배송관련 상태 (주문취소)
		try {
			TAData dlvyParams = new TAData();
			// The delivery order is keyed by the ticket's TRX_NO.
			dlvyParams.set("ORDER_NO", ticketHis.getString("TRX_NO"));
			dlvyParams.set("ORDER_STAT", "3");
			
			dao.insert("goods.updateDlvyOrderStat", dlvyParams);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}	
	}


	/**
	 * 티켓번호로 상품 정보를 가져옴
	 * @param params
	 * @return
	 */
	public TAData getBrndInfoByTicketNo(TAData params) {

		TAData goodsInfo = null;

		try{

			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("TICKET_NO", params.getString("ticket_no"));     //티켓번호

			goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", queryparams);
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return goodsInfo;
	}

	/**
	 * 추가 정보 안내를 하기위해 GoodsCd를 기준으로 DB에서 정보를 가져온다.
	 * @param goodsCd
	 * @return
	 */
	public List<TAData> getGoodsAddDescList(String goodsCd) {

		List<TAData> descList = null;

		try{

			descList = dao.selectList("goods.selectGoodsAddDesc", goodsCd);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return descList;
	}


	/**
	 * 티켓정보 조회
	 * @param params
	 * @return
	 */
	public TAData getTicketInfoByPinNo(TAData params) {

		TAData goodsInfo = null;

		try{

			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));                                               //채널구분코드
			queryparams.set("EXT_ISSUE_NO", params.getString("pin_no"));     										//외부발권번호

			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("encPinNo")))){
				queryparams.set("ENC_PIN_NO", StringUtils.trimToEmpty(params.getString("encPinNo")));	//암호화 pin번호
			}

			goodsInfo = dao.select("goods.selectTicketForExtNo", queryparams);

			if(goodsInfo == null) {
				// When no goods ticket matches, the same conditions are tried against books
				// tickets.
				goodsInfo = dao.select("books.selectBookTicketForExtNo", queryparams);
			}

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return goodsInfo;
	}
}
