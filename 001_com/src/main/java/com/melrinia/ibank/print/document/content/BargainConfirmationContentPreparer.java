/*
 * Groups ANSWER rows by QUESTION_NUM, then attaches each group to the QUESTION row at the same
 * zero-based position. Questions are numbered only when there is more than one. The client's
 * comment is added as COMMENTS_FROM_CLIENT.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Заполнение основного блока с вопросами и ответами на вопросы
 */
public class BargainConfirmationContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document){
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context) {
        Map<Integer, List<Map<String, Object>>> answerByGroup = new HashMap<Integer, List<Map<String, Object>>>();

        // Заполнение данных об ответах на вопросы
        InfExportContentList answers = document.getList("ANSWER");
        for (InfExportContent content : answers) {
            Map<String, Object> answer = new HashMap<String, Object>();
            // QUESTION_NUM must be a non-null Number, or intValue fails.
            int questionNum = ((Number) content.get("QUESTION_NUM")).intValue();
            answer.put("ANSWER_TEXT", content.get("ANSWER_TEXT"));
            answer.put("ANSWER_SELECTED", content.get("ANSWER_SELECTED"));
            answer.put("COMMENT_TEXT", content.get("COMMENT_TEXT"));

            List<Map<String, Object>> answersOnQuestion = answerByGroup.get(questionNum);
            if (answersOnQuestion == null) {
                answersOnQuestion = new ArrayList<Map<String, Object>>();
                answerByGroup.put(questionNum, answersOnQuestion);
            }
            answersOnQuestion.add(answer);

        }

        // Заполнение данных о вопросах с добавлением ответов на них
        InfExportContentList questions = document.getList("QUESTION");
        // Position counter starting at 0. The question at position 0 gets answers with
        // QUESTION_NUM 0 and is shown as "1. ".
        int groupNum = 0;
        // A single question is printed without a number.
        boolean isOneQuestion = questions.size() == 1;
        List<Map<String, Object>> questionsList = new ArrayList<Map<String, Object>>();

        for (InfExportContent content : questions) {
            Map<String, Object> question = new HashMap<String, Object>();
            question.put("QUESTION_TEXT", content.get("QUESTION_TEXT"));

            if (!isOneQuestion) {
                question.put("ANSWER_NUM", (groupNum + 1) + ". ");
            }
            // Null when no answer has this position's number.
            question.put("ANSWERS_LIST", answerByGroup.get(groupNum));
            questionsList.add(question);

            groupNum++;
        }
        context.put("QUESTIONS", questionsList);
        context.put("COMMENTS_FROM_CLIENT", document.getClientComment());
    }
}
