/*
 * Sends one email per call through Amazon SES. Spring injects the "config" properties, connect
 * builds a client from them and a region, and sendHtml or sendText wrap the contents in a UTF-8
 * body that send addresses to one recipient. connect must run after the properties are injected
 * and before any send, because both read state that is empty until then.
 */
package com.sytadex.common.util;

import java.util.Properties;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.Message;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;

/**
 * Sends email through Amazon SES; the endpoint and the keys are the settings "aws.ses.endpoint",
 * "aws.ses.access.key" and "aws.ses.secret.key".
 */
@Component
public class SESHandler {

	/**
	 * Static, so every instance reads whichever properties were injected last, including in later
	 * connect calls.
	 */
	private static Properties properties;

	/**
	 * Null until connect runs; each connect call replaces it with a new client.
	 */
	private AmazonSimpleEmailService client;

	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
		properties = privateProperties;
	}

	public void connect(Regions region) {
		// The endpoint's signing region is the region's name, e.g. "eu-west-1" for
		// Regions.EU_WEST_1, and the keys are fixed in the client for its whole life.
		client = AmazonSimpleEmailServiceClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(properties.getProperty("aws.ses.endpoint"), region.getName()))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
						properties.getProperty("aws.ses.access.key"), properties.getProperty("aws.ses.secret.key"))))
				.build();
	}

	public void sendHtml(String sender, String subject, String contents, String address) {
		send(sender, subject, new Body().withHtml(new Content(contents).withCharset("UTF-8")), address);
	}

	public void sendText(String sender, String subject, String contents, String address) {
		send(sender, subject, new Body().withText(new Content(contents).withCharset("UTF-8")), address);
	}

	private void send(String sender, String subject, Body body, String address) {
		// Subject and body both go out as UTF-8, and the destination holds only the one address,
		// as a To recipient.
		client.sendEmail(new SendEmailRequest().withSource(sender)
				.withDestination(new Destination().withToAddresses(address))
				.withMessage(new Message(new Content(subject).withCharset("UTF-8"), body)));
	}
}
