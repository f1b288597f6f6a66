package com.sytadex.biz.email;

import com.amazonaws.regions.Regions;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.SESHandler;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AmazonSES을 이용하여 이메일을 전송한다.
 */
@Service("emailService")
public class EmailService {

	/** Logger. */
	private static final Logger logger = LoggerFactory.getLogger(EmailService.class);

	/**
	 * Common DAO.
	 */
	@Resource(name = "commonDao")
	private CommonDao dao;
	
	
	/**
	 * 이메일 전송정보 조회.
	 * @param sendId 조회조건
	 * @return TAData
	 */
	public TAData getEmailSendInfo(String sendId) {
		return dao.select("email.selectEmailSendInfo", sendId);
	}

	/**
	 * 특정 사용자에게 이메일 발송
	 * @param emlAdr 수신 이메일 주소 혹은 시스템 관리자의 이메일 주소
	 * @param params 발송에 사용할 변수
	 * @param sendId 전송 아이디(Template에서 사용)
	 */
	public void sendEmail( String emlAdr, TAData params, String sendId ) {
		TAData sendInfo = getEmailSendInfo( sendId );
		if( sendInfo == null || sendInfo.isEmpty() ) {
			logger.error("발송 템플릿 없음. [" + sendId + "]");
			throw new ComBizException("CA03");
		}
		// 문의발송은 수신 주소를 지정할 수 없음.
		if(StringUtils.equals(sendId, "ADM-INQUIRY-SEND") && StringUtils.isNotEmpty(emlAdr) && emlAdr != null){
			throw new ComBizException("ER93");
		}
		if( StringUtils.isEmpty(emlAdr) || emlAdr == null) {
			emlAdr = sendInfo.getString("RECV_MAIL");
		}
		sendEmail(emlAdr, params, sendInfo );
	}	

	/**
	 * 이메일 발송한다.
	 * @param emlAdr 이메일 주소
	 * @param params 이메일 본문 내용
	 * @param sendInfo 발송정보
     */
	public void sendEmail(  String emlAdr, TAData params, TAData sendInfo ) {
		// 본문 처리
		String subject = getContents(sendInfo.getString("SUBJECT"), params, false);
		String contents = getContents(sendInfo.getString("CONTENTS"), params, StringUtils.equals(sendInfo.getString("DIV_CD"), "H") );
		String sender = sendInfo.getString("SEND_MAIL");
		String sendName = sendInfo.getString("SEND_NAME"); //SendName
		String divCd = sendInfo.getString("DIV_CD"); //발송구분코드
		sendEmail(emlAdr, subject, contents, sender, sendName, divCd);	
	}

	/**
	 * 이메일 발송합니다.
	 * @param emlAdr 이메일 주소
	 * @param contents 이메일 본문 내용
	 * @param sendInfo 발송정보
     */
	public void sendEmail(String emlAdr, String contents, TAData sendInfo) {
		// 본문 처리
		String subject = sendInfo.getString("SUBJECT");
		String sender = sendInfo.getString("SEND_MAIL");
		String sendName = sendInfo.getString("SEND_NAME");//sendName
		String divCd = sendInfo.getString("DIV_CD"); //발송구분코드
		sendEmail(emlAdr, subject, contents, sender, sendName, divCd);	
	}
	
	/**
	 * 이메일 발송합니다.
	 * @param emlAdr 이메일 주소
	 * @param subject 제목
	 * @param contents 내용
	 * @param sendId 전송 아이디(Template에서 사용)
     */
	public void sendEmail(  String emlAdr, String subject, String contents, String sendId ) {
		TAData sendInfo = getEmailSendInfo( sendId );
		if( sendInfo == null || sendInfo.isEmpty() ) {
			logger.error("발송 템플릿 없음. [" + sendId + "]");
			throw new ComBizException("CA03");
		}

		String sender = sendInfo.getString("SEND_MAIL");
		String sendName = sendInfo.getString("SEND_NAME");//sendName
		String divCd = sendInfo.getString("DIV_CD"); //발송구분코드
		sendEmail(emlAdr, subject, contents, sender, sendName, divCd);	
	}
	
	/**
	 * 이메일 발송합니다.
	 * @param emlAdr 이메일 주소
	 * @param subject 제목
	 * @param contents 내용
	 * @param sender  이메일 Sender address
     */
	public void sendEmail(  String emlAdr, String subject, String contents, String sender, String sendName, String divCd ) {

		try{
			// 발송제한 확인
			int blockCount = dao.selectInt("email.selectBlockEmailCount", emlAdr );
			if( blockCount > 0 ) {
				logger.warn("발송제한내역에 등록되어 있으므로 발송하지 않음.");
				return;
			}

			SESHandler sesHandler = new SESHandler();
			Regions resion = null;
			resion = Regions.US_WEST_2;
 			sesHandler.connect(resion);

			if (StringUtils.equals(divCd, "H")) { // HTML
				sesHandler.sendHtml(sender, subject, contents, emlAdr);
			} else { // TEXT
				sesHandler.sendText( sender, subject, contents, emlAdr );
			}

			if( logger.isInfoEnabled() )
				logger.info("이메일 발송 완료. sender=[" + sender + "], subject=[" + subject + "], contents=[" + contents
						+ "], emlAdr=[" + emlAdr + "]");

		}catch(Exception e) {
			logger.error( "이메일 발송 처리 중 오류가 발생하였습니다. ", e);
			throw new ComBizException("ER99");
		}

	}
	

	/**
	 * 본문 처리
	 * @param templateCtnt 본문내용
	 * @param params 변수
	 * @param html true for an HTML body: the values are HTML-escaped
	 * @return 변수가 치환된 본문
	 */
    public static String getContents(String templateCtnt, TAData params, boolean html) {
    	
        String contents = templateCtnt;
        if( params == null || params.isEmpty() )
        	return contents;
        
        int paramsCount = StringUtils.countMatches(contents, "${");
        if( paramsCount > 0 ) {
	        List<String> paramNames = new ArrayList<String>();
	        int idx = 0;
	        for(int i = 0; i < paramsCount; i++) {
	        	int p1 = contents.substring(idx).indexOf("${");
	        	int p2 = contents.substring(idx).indexOf("}", p1);
	        	String paramName = contents.substring(idx + p1 + 2, idx + p2);
	        	idx = idx+p2 + 1;
	        	paramNames.add(paramName);
	        }
	        String paramValue;
	        for(String paramName : paramNames) {
	        	paramValue = html ? StringEscapeUtils.escapeHtml(params.getString(paramName)) : params.getString(paramName);
	        	contents = StringUtils.replace(contents, "${" + paramName + "}", paramValue);
	        }
        }
        
        return contents;
    }

    
}
