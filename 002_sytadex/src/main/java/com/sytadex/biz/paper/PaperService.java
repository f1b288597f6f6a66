/*
 * Looks up paper coupon, PIN and issuance data, and updates PIN state, through named queries in
 * the "paper" and "common" namespaces of the shared CommonDao. Each method copies the request's
 * lower-case keys (paper_seq_no, channel, brand_id, st_dt, en_dt, keyword) into a fresh TAData
 * under the upper-case names the queries expect, then returns the DAO result as it comes. Apart
 * from selectGoodsHis, every DAO call is wrapped so that any exception is logged and rethrown as
 * ComBizException "C999". The count and list lookups take the same filters, so a count gives the
 * total behind one paged list. pinOpen runs in a transaction and checks the current PIN row before
 * it moves the PIN to state "3".
 */
package com.sytadex.biz.paper;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("paperService")
public class PaperService {
	private static final Logger logger = LoggerFactory.getLogger(PaperService.class);
	
	@Resource(name="commonDao") private CommonDao dao;
	@Resource(name="commonService") private CommonService commonService;
	
	public TAData selectGoodsHis(TAData info) {
		// Passes the caller's TAData straight through as the query parameter, without the key
		// renaming or exception wrapping the other methods apply.
		TAData resData = dao.select("paper.selectGoodsHis", info);
		
		return resData;
	}



	/**
	 * 할인 및 복지서비스(지자체 출판진흥지원 등) 쿠폰 조회
	 */
	public TAData getPinNo(TAData dataInfo) {
		//입력값이 없으면 오류 처리
		if(StringUtils.isEmpty( dataInfo.getString("paper_seq_no"))){
			logger.error("핀번호가 입력되지 않았습니다. 다시 한번 입력하시기 바랍니다.");
			// The check runs before any DB access, so an empty or missing paper_seq_no never
			// reaches the query.
			throw new ComBizException("Q104");
		}
		
		TAData rtnObj = null;
		try{
			TAData procData = new TAData(false);
			// The same request value serves as the external issue number here and as PIN_NO in
			// updatePinIssueYn, so the two methods address one record by one key.
			procData.set("EXT_ISSUE_NO", dataInfo.getString("paper_seq_no"));
			procData.set("CH_CD", dataInfo.getString("channel"));			
			rtnObj = dao.select("paper.selectPinNo", procData);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return rtnObj;
	}

	/**
	 * PIN 사용여부 사용으로 Update...
	 */
	public void updatePinIssueYn(TAData paramData) {
		// Taken before the try block, so a failure in the date lookup is not turned into "C999".
		TAData cmnData = commonService.getCerrentDt();
		
		try{
			TAData procData = new TAData(false);
			// The processing date and time come from commonService rather than the JVM clock, so
			// the stored timestamp follows whatever source that service reads.
			procData.set("ISSUE_PROC_DT", cmnData.getString("CURRENT_DT"));
			procData.set("ISSUE_PROC_TM", cmnData.getString("CURRENT_TM"));
			procData.set("CH_CD", paramData.getString("channel"));
			procData.set("PIN_NO", paramData.getString("paper_seq_no"));
			dao.update("paper.updatePinNoIssueYes", procData);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 전자책 서비스(지자체 출판진흥지원 등) 쿠폰 조회
	 */
	public TAData getBookIssueInfo(TAData dataInfo) {
		TAData rtnObj = null;
		try{
			TAData procData = new TAData(false);
			// Unlike getPinNo, there is no empty-input check and no channel filter, so only
			// EXT_ISSUE_NO narrows the lookup.
			procData.set("EXT_ISSUE_NO", dataInfo.getString("paper_seq_no"));
			rtnObj = dao.select("paper.selectBookIssueNo", procData);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return rtnObj;
	}	
	

	/**
	 * 할인 및 복지서비스(지자체 출판진흥지원 등)  쿠폰  발행현황 조회(총 발행수, 총 사용수)
	 */
	public TAData getIssueStsts(TAData dataInfo) {
		TAData rtnObj = null;
		try{
			TAData procData = new TAData(false);
			procData.set("BRND_ID", dataInfo.getString("brand_id"));
			rtnObj = dao.select("paper.selectStatsInfo", procData);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return rtnObj;
	}
	
	/**
	 * 할인 및 복지서비스(지자체 출판진흥지원 등)  발급요청 갯수를 조회한다.
	 */
	public long getIssueCnt(TAData dataInfo) {
		long rtnObj = 0;
		try{
			TAData procData = new TAData(false);
			// These four filters match getIssueList's minus the paging pair, so the count is the
			// total row count behind the paged list.
			procData.set("BRND_ID", dataInfo.getString("brand_id"));
			procData.set("START_DT", dataInfo.getString("st_dt"));
			procData.set("END_DT", dataInfo.getString("en_dt"));
			procData.set("KEY_WORD", dataInfo.getString("keyword"));
			rtnObj = dao.selectInt("paper.selectIssueTotCnt", procData);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return rtnObj;
	}
	/**
	 * 할인 및 복지서비스(지자체 출판진흥지원 등)  발급요청  내역을 조회한다.
	 */
	public List<TAData> getIssueList(TAData dataInfo) {
		List<TAData> rtnObj = null;
		try{
			TAData procData = new TAData(false);
			procData.set("BRND_ID", dataInfo.getString("brand_id"));
			procData.set("START_DT", dataInfo.getString("st_dt"));
			procData.set("END_DT", dataInfo.getString("en_dt"));
			// firstIndex and recordCountPerPage are passed on as strings, exactly as the caller
			// sent them.
			procData.set("firstIndex", dataInfo.getString("firstIndex"));
			procData.set("recordCountPerPage", dataInfo.getString("recordCountPerPage"));
			procData.set("KEY_WORD", dataInfo.getString("keyword"));
			rtnObj = dao.selectList("paper.selectIssueList", procData);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return rtnObj;
	}
	
	/**
	 * 채널별 상품권 발행현황 조회(총 발행수, 총 사용수)
	 */
	public TAData getChIssueStsts(TAData dataInfo) {
		TAData rtnObj = null;
		try{
			TAData procData = new TAData(false);
			procData.set("CH_CD", dataInfo.getString("channel"));
			rtnObj = dao.select("paper.selectChStatsInfo", procData);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return rtnObj;
	}
	/**
	 * 채널별 상품권 발급요청 갯수를 조회한다.
	 */
	public long getChIssueCnt(TAData dataInfo) {
		long rtnObj = 0;
		try{
			TAData procData = new TAData(false);
			// Same filter set as getChIssueList but keyed by channel instead of brand, again
			// without the paging values.
			procData.set("CH_CD", dataInfo.getString("channel"));
			procData.set("START_DT", dataInfo.getString("st_dt"));
			procData.set("END_DT", dataInfo.getString("en_dt"));
			procData.set("KEY_WORD", dataInfo.getString("keyword"));
			rtnObj = dao.selectInt("paper.selectChIssueTotCnt", procData);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return rtnObj;
	}
	/**
	 * 채널별 상품권 발급요청  내역을 조회한다.
	 */
	public List<TAData> getChIssueList(TAData dataInfo) {
		List<TAData> rtnObj = null;
		try{
			TAData procData = new TAData(false);
			procData.set("CH_CD", dataInfo.getString("channel"));
			procData.set("START_DT", dataInfo.getString("st_dt"));
			procData.set("END_DT", dataInfo.getString("en_dt"));
			procData.set("firstIndex", dataInfo.getString("firstIndex"));
			procData.set("recordCountPerPage", dataInfo.getString("recordCountPerPage"));
			procData.set("KEY_WORD", dataInfo.getString("keyword"));
			rtnObj = dao.selectList("paper.selectChIssueList", procData);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return rtnObj;
	}		
	
	/**
	 * PIN 상태 처리.. QC 완료일때만...
	 */
	@Transactional(rollbackFor = Exception.class)
	public void pinOpen(String paperNo) {
		//STEP1. 입력값이 없으면 오류 처리
		if(StringUtils.isEmpty( paperNo )){
			logger.error("핀번호가 입력되지 않았습니다. 다시 한번 입력하시기 바랍니다.");
			throw new ComBizException("Q104");
		}

		TAData rtnObj = null;
		try{
			// The raw PIN string is the whole query parameter here, not a TAData map.
			rtnObj = dao.select("common.selectPinNo", paperNo);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(rtnObj == null) {
			logger.error("핀번호가 존재하지 않습니다.");
			throw new ComBizException("Q101");			
		}else {
			//이미 QC 통과 상태(3)라면 오류
			if(StringUtils.equals(rtnObj.getString("PIN_STAT"), "3")) {
				logger.error("이미 QC를 통과한 핀번호 입니다.");
				throw new ComBizException("Q103");				
			}
		}
		
		try{
			TAData paramData = new TAData();
			paramData.set("PIN_STAT", "3");
			paramData.set("PIN_NO", paperNo);
			// Because the method is transactional with rollbackFor Exception, a failure here
			// undoes any other DB changes made in the same transaction.
			dao.update("common.updatePinNoStatCd", paramData);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
	}		
}
