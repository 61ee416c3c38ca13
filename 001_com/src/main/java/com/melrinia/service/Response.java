/*
 * Carries one reply: service uid, payload (which may be an Exception), content type, optional
 * warning, version and extra properties. The shorter constructors chain to the full one and pass
 * null for the omitted values. No constructor sets warnMsgId, so it is assigned directly.
 */
package com.melrinia.service;

import java.util.Properties;

public class Response {
 public String uid;
 public Object data;
 public String contentType;
 public String warnMsg;
 public String warnMsgId;
 public String version;
 public Properties props;
  
 public Response(String uid,Object data,String contentType) {
     this(uid,data,contentType,null);
 }

 public Response(String uid,Object data,String contentType,String warnMsg) {
     this(uid,data,contentType,warnMsg,null);
 }

 public Response(String uid,Object data,String contentType,String warnMsg,String version) {
     this(uid,data,contentType,warnMsg,version,null);
 }

 public Response(String uid,Object data,String contentType,String warnMsg,String version,Properties props) {
  this.uid=uid;
  this.data=data;
  this.warnMsg=warnMsg;
  this.contentType=contentType;
  this.version=version;
  this.props  = props;
 }
 
 public Object getData(){
  return data;
 }

 public String getContentType(){
  return contentType;
 }
 
 public String getWarnMsg(){
  return warnMsg;
 }

}
